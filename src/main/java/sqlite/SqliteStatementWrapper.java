package sqlite;

import android.database.sqlite.SQLiteStatement;

import x0.f_2;

class SqliteStatementWrapper extends SqliteProgramBinder implements f_2 {
	private final SQLiteStatement statement;
	
	SqliteStatementWrapper(final SQLiteStatement statement) {
		super(statement);
		this.statement = statement;
	}
	
	@Override
	public long C() {
		// Returns the new row ID, or -1 if the insert failed.
		return statement.executeInsert();
	}

	@Override
	public int i() {
		// Returns the number of rows affected.
		return statement.executeUpdateDelete();
	}

}
