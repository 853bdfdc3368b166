/*
 * Holds one contact email address together with its type label.
 */
package com.pritarix.rumblenativebridgelibrary;

public class ContactEmail
{
    String Type;
    String Address;
}
