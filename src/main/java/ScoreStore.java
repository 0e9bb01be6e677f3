import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the best score as a single record holding its decimal text, written with writeUTF.
 */
public final class ScoreStore {

	private static RecordStore store;

	/**
	 * Replaces the stored score only when the new one is strictly higher: stored "120" with score
	 * 150 is replaced, but with score 120 it is kept.
	 */
	public static void saveScore(int score) {
		int numRecords = 0;

		try {
			store = RecordStore.openRecordStore(GameStrings.recordStoreName,
					true);
			numRecords = store.getNumRecords();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An empty store just takes the score as its first record.
		if (numRecords == 0) {
			writeScore(score);
		} else {
			RecordEnumeration re = null;
			try {
				re = store.enumerateRecords(null, null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			while (re.hasNextElement()) {
				String line = null;
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(re
							.nextRecord());
					DataInputStream dis = new DataInputStream(bais);
					line = dis.readUTF();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (Integer.parseInt(line) < score) {
					try {
						// The store must be closed before deleteRecordStore can remove it.
						store.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						RecordStore
								.deleteRecordStore(GameStrings.recordStoreName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Deleting the whole store and writing again leaves exactly one record.
					writeScore(score);
					return;

				}
			}
		}

		try {
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeScore(int score) {
		try {
			store = RecordStore.openRecordStore(GameStrings.recordStoreName,
					true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeUTF(String.valueOf(score));
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] b = baos.toByteArray();

		try {
			store.addRecord(b, 0, b.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the text of the last record read, or "0" when the store has none.
	 */
	public static String loadScore() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(GameStrings.recordStoreName,
					true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		RecordEnumeration re = null;
		try {
			re = store.enumerateRecords(null, null, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String line = null;
		while (re.hasNextElement()) {
			line = null;
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(re
						.nextRecord());
				DataInputStream dis = new DataInputStream(bais);
				line = dis.readUTF();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (line == null)
			line = String.valueOf(0);

		return line;
	}
}
