/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, so each thread sees its own value.
 */
package com.solneria.paraninewsongs;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
