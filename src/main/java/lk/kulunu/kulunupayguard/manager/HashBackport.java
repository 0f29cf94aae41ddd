/*
 * Static helpers that build hash codes and text in the form record types use. Each hash starts
 * from the first value's hash and folds in the rest left to right as h * 31 + next. recordToString
 * pairs the ';'-separated names with the values at the same index.
 */
package lk.kulunu.kulunupayguard.manager;

import java.util.Objects;

public final class HashBackport {
    public static int hash(boolean b, Object o, Object o2) {
        return (Boolean.hashCode(b) * 31 + Objects.hashCode(o)) * 31 + Objects.hashCode(o2);
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, so the order of the seven flags
     * affects the result.
     */
    public static int hash(boolean b, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7) {
        return (((((Boolean.hashCode(b) * 31 + Boolean.hashCode(b2)) * 31 + Boolean.hashCode(b3)) * 31 + Boolean.hashCode(b4)) * 31 + Boolean.hashCode(b5)) * 31 + Boolean.hashCode(b6)) * 31 + Boolean.hashCode(b7);
    }

    // Formats values as Name[field=value, ...] using the ';'-separated field names.
    public static String recordToString(Object[] fields, Class<?> clazz, String names) {
        // An empty names string gives no fields, producing "Name[]". Otherwise fields needs at
        // least as many entries as there are names, or indexing throws
        // ArrayIndexOutOfBoundsException.
        String[] name = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(clazz.getSimpleName()).append("[");
        for (int i = 0; i < name.length; i++) {
            builder.append(name[i]).append("=").append(fields[i]);
            if (i != name.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
