package org.altbeacon.beacon;

import java.util.UUID;

/**
 * Stand-in for AltBeacon's Identifier (the AltBeacon library is not served here): only parse, as
 * BeaconUuidSyncer calls it to validate a UUID. Accepts what AltBeacon accepts: a UUID with
 * dashes, "0x" hex, or a decimal 0..65535; anything else throws IllegalArgumentException.
 */
public class Identifier {
    public final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String value) {
        if (value == null) throw new NullPointerException("Identifiers cannot be constructed from null pointers");
        if (value.matches("0x[0-9A-Fa-f]*")) return new Identifier(value);
        if (value.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")) {
            return new Identifier(UUID.fromString(value).toString());
        }
        if (value.matches("[0-9]{1,5}") && Integer.parseInt(value) <= 65535) return new Identifier(value);
        throw new IllegalArgumentException("Unable to parse Identifier: " + value);
    }

    @Override
    public String toString() {
        return value;
    }
}
