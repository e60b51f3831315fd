/*
 * Holds a button name with the wildcard names added for it; add appends duplicates as given, and
 * getWildCardArray returns the list itself.
 */
package com.solvadex.zmartremote.pro.domain;

import java.util.ArrayList;

public class ZRButtonWildCard {

    public String buttonName = null;
    public ArrayList<String> wildcardArray = null;

    ZRButtonWildCard(String aButtonName){
        this.buttonName = aButtonName;
        this.wildcardArray = new ArrayList<String>();
    }

    public void add(String aWildCardName){
        this.wildcardArray.add(aWildCardName);
    }

    public ArrayList<String> getWildCardArray(){
        return this.wildcardArray;
    }
}
