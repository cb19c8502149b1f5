package sqlite;

import android.database.sqlite.SQLiteProgram;

import x0.d_2;

/**
 * Bind indices start at 1, as in SQLite. close() closes the wrapped program, so this wrapper owns
 * it.
 */
class SqliteProgramBinder implements d_2 {
	private final SQLiteProgram program;

	SqliteProgramBinder(SQLiteProgram program) {
		this.program = program;
	}

	@Override
	public void close() {
		program.close();
	}

	@Override
	public void g(final int index, final String str) {
		program.bindString(index, str);
	}

	@Override
	public void k(final int index) {
		program.bindNull(index);
	}

	@Override
	public void m(final int index, final double value) {
		program.bindDouble(index, value);
	}

	@Override
	public void u(final int index, final long value) {
		program.bindLong(index, value);
	}

	@Override
	public void z(final int index, final byte[] value) {
		program.bindBlob(index, value);
	}

}
