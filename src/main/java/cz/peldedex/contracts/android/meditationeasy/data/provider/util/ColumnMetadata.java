/*
 * Describes one column by its position, its name and its type.
 */
package cz.peldedex.contracts.android.meditationeasy.data.provider.util;

public interface ColumnMetadata {
    int getIndex();

    String getName();

    String getType();
}
