/*
 * Collects named parameters in call order and answers executeQuery with a one-row result set that
 * holds them. When a trigger is registered under id 4, numeric id columns are first turned into
 * display names and the lowercased column names are remapped. The data then goes to the trigger's
 * checkData, and the possibly changed names are mapped back to ids before the row is built.
 * execute and executeUpdate are not supported, so the command serves only as a query.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JavaCommand;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.ticket.Auftrag;

public class NewTicketModificationCommand extends JavaCommand
{
  /**
   * Column names of the returned row, rebuilt on each executeQuery; the betreff branch renames its
   * entry to KatID.
   */
  private String[] columns;
  /**
   * Parallel to columnValues: index i of one matches index i of the other. Names are not merged,
   * so a repeated name yields two columns.
   */
  private ArrayList<String> columnNames = new ArrayList<>();
  private ArrayList<Object> columnValues = new ArrayList<>();
  /**
   * SQL type per column: INTEGER for any Number and VARCHAR for everything else, including null.
   */
  private int[] typs;
  
  /**
   * Appends rather than replaces, so the order of calls becomes the column order.
   */
  public void setObject(String paramName, Object value) throws SQLException
  {
    columnNames.add(paramName);          
    columnValues.add(value);
  }
  
  public void setString(String paramName, String value) throws SQLException
  {
    setObject(paramName, value);
  }
  
  public void setInt(String paramName, int value) throws SQLException
  {
    setObject(paramName, Integer.valueOf(value));
  }
  
  /**
   * Ignored; the result always has exactly one row.
   */
  public void setMaxRows(int maxRs)
  {
  }
  
  public ResultSet executeQuery() throws SQLException
  {    
    columns=new String[columnNames.size()];
    typs=new int[columnNames.size()];
    Object[] result = new Object[columnNames.size()];
    for(int i=0;i<columnNames.size();i++)
    {
      columns[i]=columnNames.get(i);
      result[i]=columnValues.get(i);
      // For example, a Long value is a Number and becomes INTEGER, while null fails instanceof and
      // becomes VARCHAR.
      if(result[i] instanceof Number)  typs[i]=Types.INTEGER;
      else typs[i]=Types.VARCHAR;      
    }
    
    // Without a trigger, the row carries the parameters exactly as they were set.
    Trigger tr=TriggerHandler.getTrigger(4);
    if(tr!=null)
    {
      String[] codedNames=new String[columns.length];
      Hashtable<String,String> data=new Hashtable<>();
      for(int i=0;i<columns.length;i++)
      {           
        // Lowercasing lets the comparisons below match whatever case the caller used, such as
        // ResID or RESID.
        codedNames[i]=columns[i].toLowerCase();
        Object value=result[i];
        if(value instanceof Number)
        {
          int val=((Number)value).intValue();
          if("resid".equals(codedNames[i]))
          {
            codedNames[i]="resbezeichnung";
            // A resource id of 0 or less becomes an empty string instead of being looked up.
            if(val>0) value=ServerUtilities.getOpenOrderController().getAttributName(Auftrag.Field.RESOURCE, val, true);
            else value="";
          }
          else if("priid".equals(codedNames[i]))
          {
            codedNames[i]="pribezeichnung";
            value=ServerUtilities.getOpenOrderController().getAttributName(Auftrag.Field.PRIORITAET, val, true);
          }
          else if("klaid".equals(codedNames[i]))
          {
            codedNames[i]="klassifizierung";
            value=ServerUtilities.getOpenOrderController().getAttributName(Auftrag.Field.KLASSIFIZIERUNG, val, true);
          }
          else if("itiid".equals(codedNames[i]))
          {
            codedNames[i]="itilbezeichnung";
            value=ServerUtilities.getOpenOrderController().getAttributName(Auftrag.Field.ITIL, val, true);
          }
          else if("gebid".equals(codedNames[i]))
          {
            codedNames[i]="gebbezeichnung";
            value=ServerUtilities.getOpenOrderController().getAttributName(Auftrag.Field.ORT, val, true);
          }
          else if("bgrid".equals(codedNames[i]))
          {
            codedNames[i]="benutzergruppe";
            value=ServerUtilities.getOpenOrderController().getAttributName(Auftrag.Field.BENUTZERGRUPPE, val, true);
          } 
          else if("katid".equals(codedNames[i]))
          {
            try 
            { 
              // If the path lookup throws, the error is only logged and the name stays katid with
              // the raw number. The reverse pass has no katid branch, so that column keeps its
              // original id.
              value = CategoryManager.getInstance().findCategoryPathOrThrow(val);
              codedNames[i]="betreff";
            } 
            catch(ServerDataException e) { HDLogger.error(e); } 
          }
        }
        else
        {
          if("spezfeld".equals(codedNames[i]))
          {
            // A String spezfeld is shown to the trigger as kennung, and the reverse pass reads the
            // column back from the kennung entry.
            codedNames[i]="kennung";            
          }
        }
        // Hashtable rejects null values, so a missing value is stored as an empty string.
        if(value==null)
        {
          HDLogger.debug(codedNames[i]+" is null");
          value="";
        }
        data.put(codedNames[i],value.toString());
      }
      // checkData may change entries in data; the loop below reads them back into the row.
      tr.checkData(data, true);
      for(int i=0;i<columns.length;i++)
      {
        // Only INTEGER columns are mapped back by name. gebbezeichnung and benutzergruppe have no
        // branch here, so those columns keep their original ids.
        if(typs[i]==Types.INTEGER)
        {
          String str=data.get(codedNames[i]);
          if("resbezeichnung".equals(codedNames[i]))
          {
            // Takes the first active resource whose name matches; when none matches, the original
            // id stays.
            UserGroupInfo matchedResource = HDUsersAndGroups.getFirstActiveResourceMatchedByName(str);
            if (matchedResource!=null)
            {
              result[i]=matchedResource.getValue(HDUsersAndGroups.RES_FIELD_ID);          
            }
            // A resbezeichnungstart entry, if present in data after checkData, overrides the name
            // match whenever getMatchingResource returns 0 or more.
            str=data.get("resbezeichnungstart");
            if(str!=null)
            {
              int wert=ServerUtilities.getOpenOrderController().getMatchingResource(str.toLowerCase());
              if(wert>-1) result[i]=new Integer(wert);
            }
          }
          else if("pribezeichnung".equals(codedNames[i]))
          {
            // A key of -1 or below means no match, and the original id is kept.
            int wert=ServerUtilities.getOpenOrderController().getKey(str.toLowerCase(), Auftrag.Field.PRIORITAET,true);
            if(wert>-1) result[i]=new Integer(wert);
          }
          else if("klassifizierung".equals(codedNames[i]))
          {
            int wert=ServerUtilities.getOpenOrderController().getKey(str.toLowerCase(), Auftrag.Field.KLASSIFIZIERUNG,true);
            if(wert>-1) result[i]=new Integer(wert);
          }
          else if("itilbezeichnung".equals(codedNames[i]))
          {
            int wert=ServerUtilities.getOpenOrderController().getKey(str.toLowerCase(), Auftrag.Field.ITIL,true);
            if(wert>-1) result[i]=new Integer(wert);
          }          
          else if("betreff".equals(codedNames[i]))
          {
            // findOrCreateCategory turns the path text back into a category id, and the column is
            // renamed to KatID so the row uses the id column name again.
            int value=CategoryManager.getInstance().findOrCreateCategory(str);
            result[i]=value;
            columns[i]="KatID";
          }
        }
        else
        {
          // VARCHAR columns always take the trigger's value; every coded name was put into data
          // above, so the lookup finds it.
          result[i]=data.get(codedNames[i]);
        }
      }
    }
    // Builds the single-row result from the possibly rewritten names, values and types.
    ListResultSet theRS= new ListResultSet();
    ArrayList<Object[]> daten= new ArrayList<>();
    daten.add(result);
    theRS.setColumns(columns);
    theRS.setColumnTypes(typs);
    theRS.setValues(daten);
    return(theRS);
  }

  public boolean execute()  throws SQLException
  {
    throw new SQLException("not supported");
  }

  public int executeUpdate()  throws SQLException
  {
    throw new SQLException("not supported");
  }

  @Override
  public void close() throws SQLException
  {


  }

}
