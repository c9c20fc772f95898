package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.Entry;

import java.io.Serializable;

/**
 * Data block about a state {@link #getId()} gets the id of an State
 * {@link #getName()} gets the name of an State
 * {@link #getFilename()} gets the Filename of an Image which describes
 * this State
 */
@JsonData
public class State implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Noch nicht bearbeitet
   */
  public static final int STATUS_ANFRAGE           = 0;

  /**
   * bearbeitet
   */
  public static final int STATUS_AUTORISIERT       = 100;

  /**
   * manuell eskaliert
   */
  public static final int STATUS_MANUELL_ESKALIERT = 101;

  /**
   * Ticket wurde gelesen
   */
  public static final int STATUS_GELESEN           = 103;

  /**
   * Auf Genehmigung warten
   */
  public static final int STATUS_GENEHMIGUNG       = 251;

  /**
   * Bearbeitet und beendet
   */
  public static final int STATUS_BEENDEN           = 300;

  /**
   * Ticket wurde geloescht
   */
  public static final int STATUS_GELOESCHT         = 400;

  /**
   * Matches the STATUS constants, e.g. 300 for finished; other values are allowed.
   */
  private int stateId;

  private String name;

  private String filename;

  /**
   * Empty constructor for JSON.
   */
  @SuppressWarnings("unused")
  private State()
  {
    //JSON Constructor!
  }

  /**
   * Constructor, create a new State object.
   *
   * @param id ID of the state.
   * @param name the display name.
   * @param filename the filename of the image.
   */
  public State( int id, String name, String filename )
  {
    stateId = id;
    this.name = name;
    this.filename = filename;
  }

  /**
   * Return the state's id.
   *
   * @return the id.
   */
  public int getId()
  {
    return stateId;
  }

  /**
   * Get the state's name.
   *
   * @return the state's name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Get the filename of the state's icon.
   *
   * @return the filename of the state's icon.
   */
  public String getFilename()
  {
    return filename;
  }

  /**
   * Create a state from the resource.
   * 
   * @param resource the resource.
   * @return the state.
   */
  public static State fromResource( Entry resource )
  {
    // Uses the entry's id as the state id and its image name as filename.
    return new State( resource.getId(), resource.getDisplayName(), resource.getImageName() );
  }
}
