/*
 * Adds statement execution to the binder. The constructor passes one SQLiteStatement both to the
 * superclass, which binds parameters, and to this class's field, which executes. Because both
 * refer to one object, values bound through the inherited methods apply to the next execute call.
 */
package sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

class SqliteStatementWrapper extends SqliteProgramBinder implements SupportSQLiteStatement {
	private final SQLiteStatement statement;
	
	SqliteStatementWrapper(final SQLiteStatement statement) {
		super(statement);
		// Kept with its own type because the superclass field is an SQLiteProgram, which lacks the
		// execute methods.
		this.statement = statement;
	}
	
	@Override
	public long executeInsert() {
		// Returns the new row ID, or -1 when the insert fails.
		return statement.executeInsert();
	}

	@Override
	public int executeUpdateDelete() {
		return statement.executeUpdateDelete();
	}

	@Override
	public void execute() {
		statement.execute();
	}

	@Override
	public long simpleQueryForLong() {
		return statement.simpleQueryForLong();
	}

	@Override
	public String simpleQueryForString() {
		return statement.simpleQueryForString();
	}

}
