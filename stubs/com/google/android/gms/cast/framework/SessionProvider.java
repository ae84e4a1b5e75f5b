// Stand-in for the Cast framework's SessionProvider (com.google.android.gms.cast.framework); the
// app names it only as a list type and gives none.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
