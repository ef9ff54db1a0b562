/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, one value per calling thread.
 */
package net.mivorio.dev127586.app689033;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
