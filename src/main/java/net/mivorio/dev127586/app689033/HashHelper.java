package net.mivorio.dev127586.app689033;

public final class HashHelper {
    /**
     * Hashes the values up to the last non-null one, so trailing nulls, and with them an array's
     * length, take no part; a null array hashes as an empty one.
     */
    public static int hash(int seed, Object[] values) {
        int hash = seed;
        int end = values != null ? values.length : 0;
        while (end > 0 && values[end - 1] == null) {
            end--;
        }
        for (int i = 0; i < end; i++) {
            hash = 31 * hash + (values[i] != null ? values[i].hashCode() : 0);
        }
        return hash;
    }
}
