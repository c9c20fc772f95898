package srv.automatic.deviceimport;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The importer needs for each single entity a defined format in order to
 * be able to import the data correctly.
 * 
 * Furthermore, the importer must be able to distinguish between importing
 * data which are only updates of existing data and which are different entities
 * entirely.
 *
 */
public abstract class AbstractDeviceImporter
{

	/**
	 * Column 0 of rowData is the foreign key (RefID), column 1 the UserID; mapped columns follow
	 * from index 2.
	 */
	protected static final int DEVICENAME_INDEX = 0;

	protected PreparedStatement pstSelect;
	protected PreparedStatement pstVerschieben;
	protected PreparedStatement pstSimpleUpdate;

	private PreparedStatement pstVersionUpdate;
	protected PreparedStatement pstInsert;
	protected String updateString;

	// Hinweis: Es muss der Vergleich immer mit RefId, dann UserId erfolgen. Wäre es andersherum, 
	// könnte man zwar schneller erkennen welche Einträge komplett gleich wären, allerdings wäre es
	// extrem schwer festzustellen, welche Assets im HD-Bestand verschoben werden müssen:
	// Nehmen wir an, ein Asset A1 kommt von User U1 und der Import enthält nun den Wert A1 von User U2.
	// Dann kann man nur sicher sein, A1 nicht mehr dem User U1 zuzuordnen, wenn man den direkten Vergleich
	// mit U1 macht und feststellen kann, daß kein Asset A1 im Import vorhanden ist. 
	protected String baseSelectString;
	protected String theInsertStatement;
	// FLAG ZU IMPORTIEREN ------ hier in Feld ImpFlag

	
	protected int newImports;
	protected int updates;
	protected int available;
	private int importColumnCount;

	protected final Logger logger = LogManager.getLogger("Data Import");
	private static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.data.i18n.LanguageResources", AbstractDeviceImporter.class);

	/**
	 * This method must be overwritten by subclasses. It describes which field in tblGeraeteBestand should be updated.
	 * 
	 * @param aHm
	 *            Already set values for tblGeraeteBestand
	 * @param columnName
	 *            the column name
	 * @param headValue
	 *            head value
	 * @param key
	 *            the key of the key value used for the asset id correlation
	 * @param value
	 *            the user data key corresponding to correlations
	 * @return The map aHm, filled now for importing assets
	 * @throws DeviceImportingException
	 *             if the headers do not fit the correct form
	 */
	public abstract HashMap<String, Integer> replaceOwnKey(HashMap<String, Integer> aHm, String columnName, String headValue, String key, String value) throws DeviceImportingException;

	/**
	 * This method is executing all the prepared statements (see prepareAllStatements() ). No differentiation will be
	 * made which type of asset data or user data to import, instead the tables are plainly updated.
	 * Note: if the foreign key from the import source has changed, the entry is regarded as a changed entry and
	 * therefore only updated, not deleted from their previous user and then imported  as a new entry.
	 * 
	 * @param dataImportJob
	 *            dataImportJob
	 * @param hmGT
	 *            the device type mapping
	 * @param keyMap
	 *            should be the result of the read(), if not validly valued, nothing gets imported
	 * @param conHD
	 *            Connection
	 * @param config
	 *            modus of import
	 * @param importName
	 *            e.g. Asset Import
	 * @param impName
	 *            the import name stored in the column ImpName
	 * @param versID
	 *            the specific Version ID of the current import
	 * @param typID
	 *            the DeviceTyp ID identicator
	 * @param mappingHandler
	 *            the data field --> db name Table Map
	 * @param sourceName
	 *            the source name
	 * @param updateMissing
	 *            If true, missing entries in the imported data will be deleted from the database. This should only be
	 *            used for complete sets of data
	 * @param listener
	 *            listener
	 * @return the entries for the history
	 * @throws Exception
	 *             if the imports fail absolutely and nothing can be stored
	 */
	public abstract List<Map<String, String>> doImport(DataImportJob dataImportJob, Map<Integer, Integer> hmGT, HashMap<String, Integer> keyMap, Connection conHD, DeviceImportConfigInfo config, String importName, String impName, int versID, int typID,
			MappingHandler mappingHandler, String sourceName, boolean updateMissing, RowAddedListener listener) throws Exception;

	/**
	 * Records the user for a foreign key; the same key mapped to a different user throws, the same
	 * user again is accepted.
	 */
	protected void putKontrolle(HashMap<String, Integer> aHm, String fremdKey, Integer userid) throws IllegalStateException
	{
		Integer test = aHm.get(fremdKey);
		if (test != null && !test.equals(userid))
		{
			throw new IllegalStateException(MSG.getMsg("dataImport.userImport.userMappingNotUnique")); // sollte zur Notloesung geprüft werden wie und was teuer
		}
		aHm.put(fremdKey, userid);
	}

	/**
	 * Removes only space characters; tabs and other whitespace stay. A string without spaces is
	 * returned as is.
	 */
	protected static String removeBlanks(String instr)
	{
		if (instr.indexOf(' ') > -1)
		{
			StringBuffer strbuf = new StringBuffer();
			for (int i = 0; i < instr.length(); i++)
			{
				char c = instr.charAt(i);
				if (c != ' ')
				{
					strbuf.append(c);
				}
			}
			instr = strbuf.toString();
		}
		return instr;
	}

	/**
	 * forces to cleanup some certain static data
	 */
	public abstract void cleanup();

	/**
	 * Prepare statement where ever possible once to save performance time;
	 * 
	 * @param conHD
	 *            is the helpdesk connection to which the importing of data is to be executed.
	 * @param impName
	 *            , versID, typID is used to map the import within the database
	 * @param mappingHandler
	 *            The mapping handler, pretty self-explanatory.
	 * @requires conHD != null; impName not null, versID, typID
	 * 
	 * @modifies this
	 * @effect Prepares the statement(s).
	 */
	@SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
	protected void prepareAllStatements(Connection conHD, String impName, int versID, int typID, MappingHandler mappingHandler) throws SQLException
	{
		pstVerschieben = conHD.prepareStatement("UPDATE tblGeraeteBestand Set ParentID = 0, UserID = ? Where GerID = ?");
		baseSelectString = "Select RefID, UserID";

		String insertStart = "INSERT INTO tblGeraeteBestand(ParentID, SlaID, VerkID, LizID, GTyID, ImpFlag, RefID, UserID, GebID";
		// typID and versID are concatenated into the SQL, so only the RefID, UserID, GebID and
		// mapped columns are bound parameters.
		String insertEnd = ") VALUES (0, 0, 0, 0, " + typID + ", " + versID + ", ?, ?, ?";
		updateString = "UPDATE tblGeraeteBestand SET ImpFlag = " + versID + ", GTyID = " + typID;
		// Counts RefID and UserID; each mapped column adds one, matching the selected columns
		// before GerID and GTyID.
		importColumnCount = 2;

		List<MappingHandler.MappedColumn> mappedCols = mappingHandler.getMappedColumns();

		for (int i = 0; i < mappedCols.size(); i++)
		{
			importColumnCount++;
			String name = mappedCols.get(i).getInternalColumnName();
			baseSelectString += ", " + name;
			updateString += ", " + name + " = ?";
			insertStart += ", " + name;
			insertEnd += ", ?";
		}
		// Left open so callers append the comparison, e.g. "= ?" for pstSimpleUpdate.
		updateString += " Where GerID ";
		// Ends with "RefId " so the select can be completed with "= ?" or another condition.
		baseSelectString += ", GerID, GTyID From tblGeraeteBestand Where ImpName = ? AND RefId ";

		theInsertStatement = insertStart + ", ImpName" + insertEnd + ", ?)";

		logger.debug(updateString + "= ?");
		logger.debug(theInsertStatement);

		pstSelect = conHD.prepareStatement(baseSelectString + " = ?");
		// ImpName is bound once here and stays set for every later execution of pstSelect.
		pstSelect.setString(1, impName);
		pstSimpleUpdate = conHD.prepareStatement(updateString + "= ?");
		pstVersionUpdate = conHD.prepareStatement("UPDATE tblGeraeteBestand SET ImpFlag = " + versID + " WHERE GerID = ?");
		pstInsert = conHD.prepareStatement(theInsertStatement);
		// Insert parameters: RefID, UserID, GebID, then the mapped columns, then ImpName; with 3
		// mapped columns importColumnCount is 5 and ImpName is parameter 7.
		pstInsert.setString(importColumnCount + 2, impName);
	}

	/**
	 * Creates a line of statistical information about the data currently imported.
	 * 
	 * @return A line for an information window.
	 */
	public String getResultStatisticMessage(DataImportJob dataImportJob)
	{
		dataImportJob.setEntriesAdded(newImports);
		dataImportJob.setEntriesUpdated(updates);
		return "Imports: " + newImports + "  Updates: " + updates + "  Anzahl-Datensätze: " + available;
	}

	/**
	 * merely updates the versionID
	 */
	protected void updateVersion(int gerID) throws SQLException
	{
		pstVersionUpdate.setInt(1, gerID);
		pstVersionUpdate.execute();
	}

	/**
	 * creates a list entries for a history entry. Each map contains the non-empty
	 * values keyed by their internal column name.
	 */
	protected List<Map<String, String>> createEntrys(List<String[]> exampleBuffer, ArrayList<MappingHandler.MappedColumn> requiredDataColumns)
	{
		List<Map<String, String>> result = new ArrayList<>();
		for (int i = 0; i < exampleBuffer.size(); i++)
		{
			String[] data = exampleBuffer.get(i);
			Map<String, String> entry = new HashMap<>();
			for (int n = 0; n < requiredDataColumns.size(); n++)
			{
				if (data[n] != null && data[n].length() > 0)
				{
					entry.put(requiredDataColumns.get(n).getInternalColumnName(), data[n]);
				}
			}
			result.add(entry);
		}

		return result;
	}

	/**
	 * Create a DeviceData out of a device ResultSet
	 * 
	 * @param rs
	 *            The ResultSet "rs" must point to the entry of which data should be retrieved.
	 * @requires rs != null (and pointing to an entry)
	 * @return a DeviceData Object
	 */
	protected DeviceData getDataFromResultSet(ResultSet rs) throws SQLException
	{
		// Reads columns 1..importColumnCount positionally, so the result set must come from
		// baseSelectString with its column order.
		DeviceData data = new DeviceData();

		int devType = rs.getInt("GTyID");

		data.gerTyp = devType;
		data.gerid = rs.getInt("GerID");

		data.rowData = new String[importColumnCount];

		for (int i = 0; i < importColumnCount; i++)
		{
			data.rowData[i] = rs.getString(i + 1);
		}
		return data;
	}

	/**
	 * 
	 * @ensures result = for all (i) -> hdValues[i + 2] = importData[i] (hdValues[0-1] are the foreign key within the HD
	 *          system and the user id. these attributes are not regarded here, only user data are regarded)
	 */
	protected boolean compareData(String[] hdValues, String[] importData)
	{
		for (int i = 0; i < importData.length; i++)
		{
			if (!equal(hdValues[i + 2], importData[i]))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @return true, if both are equal or both aren't valued (or null); returns false otherwise.
	 */
	private boolean equal(String a, String b)
	{
		if (a == null || a.length() == 0)
		{
			// a nicht gesetzt.
			return b == null || b.length() == 0;
		}
		// a ist gesetzt --> nun reicht für ein true schon, wenn b gesetzt ist UND identisch zu a:
		if (b == null || b.length() == 0)
		{
			return false; // a aber nicht b.
		}
		return a.equals(b);
	}

	/**
	 * Close all statements that were prepared before.
	 */
	protected void closeAllStatements()
	{
		// Only pstSelect is checked; the other statements are assumed prepared together with it by
		// prepareAllStatements.
		if (pstSelect != null)
		{
			try
			{
				pstSelect.close();
			}
			catch (Throwable e)
			{
				// ignore
			}
			try
			{
				pstVerschieben.close();
			}
			catch (Throwable e)
			{
				// ignore
			}
			try
			{
				pstInsert.close();
			}
			catch (Throwable e)
			{
				// ignore
			}
			try
			{
				pstSimpleUpdate.close();
			}
			catch (Throwable e)
			{
				// ignore
			}
			try
			{
				pstVersionUpdate.close();
			}
			catch (Throwable e)
			{
				// ignore
			}
			// Clearing pstSelect makes a second call do nothing.
			pstSelect = null;
		}
	}

	/**
	 * 
	 * @requires pst is a valid select/insert prepared statement, data a dataset
	 */
	protected void setUpdateData(PreparedStatement pst, List<MappingHandler.MappedColumn> colInfos, String[] data, int writepos) throws SQLException
	{
		for (int i = 0; i < data.length; i++)
		{
			if (colInfos != null)
			{
				logger.debug(i + ". " + colInfos.get(i).getSourceColumnName() + " '" + data[i] + "' Zeichenanzahl " + (data[i] != null ? data[i].length() : 0));
			}
			pst.setString(writepos++, data[i]);
		}
	}

	public interface RowAddedListener
	{
		/**
		 * Callback when a row was imported
		 *
		 * @param rownum current import row. (1,2,3,4,5,....)
		 * @return true to continue with import, false to cancel import.
		 */
		boolean finishedWithRowCount(int rownum);
	}

	/**
	 * simple 'data sheet' Object, stores all information necessary for further similarity comparison
	 */
	protected class DeviceData
	{
		int gerTyp;
		/**
		 * The GerID
		 */
		private int gerid;
		private String[] rowData;

		/**
		 *
		 * @return int the GerID
		 */
		protected int getId()
		{
			return gerid;
		}

		/**
		 * get the whole data set
		 *
		 * @return String[]
		 */
		protected String[] getData()
		{
			return rowData;
		}

		/**
		 *
		 * @return Integer the UserID
		 */
		protected Integer getUserId()
		{
			// Throws NumberFormatException if the stored UserID is null or not numeric.
			return Integer.valueOf(rowData[1]);
		}

		/**
		 * merely returns the foreign key.
		 *
		 * @return The foreign key as String
		 * @ensures RESULT = ForeignKey of the data.
		 */
		protected String getForeignKey()
		{
			return rowData[DEVICENAME_INDEX];
		}

	}

}
