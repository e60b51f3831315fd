/*
 * Wraps one string, given to the constructor, in the public ircode field.
 */
package com.solvadex.zmartremote.pro.domain;

public class ZRIRCode {

    public String ircode = null;

    public ZRIRCode(String aValue){
        this.ircode = aValue;
    }
}
