/*
 * Adapts a framework SQLiteProgram to the androidx SupportSQLiteProgram interface. Each bind,
 * clear and close call is passed unchanged to the wrapped program, with the same parameter index.
 * Indexes are SQLite's 1-based positions. The statement subclass shares this binding path.
 */
package sqlite;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

class SqliteProgramBinder implements SupportSQLiteProgram {
	/**
	 * close on this wrapper closes this program.
	 */
	private final SQLiteProgram program;

	SqliteProgramBinder(SQLiteProgram program) {
		this.program = program;
	}

	@Override
	public void close() {
		program.close();
	}

	@Override
	public void bindString(final int index, final String str) {
		program.bindString(index, str);
	}

	@Override
	public void bindNull(final int index) {
		program.bindNull(index);
	}

	@Override
	public void bindDouble(final int index, final double value) {
		program.bindDouble(index, value);
	}

	@Override
	public void bindLong(final int index, final long value) {
		program.bindLong(index, value);
	}

	@Override
	public void bindBlob(final int index, final byte[] value) {
		program.bindBlob(index, value);
	}

	@Override
	public void clearBindings() {
		program.clearBindings();
	}

}
