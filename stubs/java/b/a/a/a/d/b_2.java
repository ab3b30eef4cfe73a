// Stand-in for Google Play services' ConnectionResult (host: Play services on a device).
package b.a.a.a.d;

public final class b_2 {
    private final String message;

    public b_2(String message) {
        this.message = message;
    }

    /** getErrorMessage */
    public String c() {
        return message;
    }
}
