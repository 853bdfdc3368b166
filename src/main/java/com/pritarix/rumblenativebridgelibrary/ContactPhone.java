/*
 * Holds one contact phone number together with its type label.
 */
package com.pritarix.rumblenativebridgelibrary;

public class ContactPhone
{
    String Type;
    String Number;
}
