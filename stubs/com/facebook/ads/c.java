/*
 * Stand-in for the second ad SDK's ad object, under the name the code calls. The app never sets
 * one; a() releases it on destroy and does nothing here.
 */
package com.facebook.ads;

public class c {
    public void a() {
    }
}
