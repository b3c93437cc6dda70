/*
 * Abstract ContentProvider base that keeps a separate Boolean transaction flag for each thread.
 */
package com.mivorio.dev137436.app234805;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
   private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
