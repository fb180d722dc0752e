/*
 * Mutable data holder for one card; the constructor sets every string field to empty, date to 0
 * and planifier to false, so no field starts out null.
 */
package com.privelin.cartes.utils;

public class Card {
    public String id;
    public String key;
    public String name;
    public String title;
    public String message;
    public String signature;
    public String email;
    public long date;
    public String destinataires;
    public boolean planifier;

    public Card() {
        id = "";
        key = "";
        name = "";
        title = "";
        message = "";
        signature = "";
        email = "";
        date = 0;
        destinataires = "";
        planifier = false;
    }
}
