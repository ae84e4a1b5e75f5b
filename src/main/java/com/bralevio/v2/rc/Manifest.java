/*
 * Holds the generated name string of the app's custom permission for use in code.
 */
package com.bralevio.v2.rc;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.example.radio.rc.permission.C2D_MESSAGE";
  }
}
