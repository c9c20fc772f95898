package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.Actions;

import java.io.Serializable;

/**
 * A data block of an action
 * {@link #getId()} gets the actionID
 * {@link #getName()} gets the name of an action
 * {@link #isTextMandatory()} returns, if the text for the action is mandatory
 * {@link #isIntern()} returns, if the action is intern
 * {@link #isSystemStep()} returns, if the action is a systemstep
 * {@link #getSpecial()} gets, if this action needs special management 
 */
@JsonData
@Deprecated
public class Action implements Actions, Serializable
{
  private static final long serialVersionUID = 1L;

  private int actionId;

  private int stateId;

  private String name;

  private boolean intern;

  private boolean systemStep;

  private boolean deleted;

  private int special;

  /**
   * Bit set of supported parameters. Every constructed action has bit 1. Ids 10 and -3 instead get
   * exactly bit 2, without bit 1.
   */
  private int parameters = 0;

  /**
   * Empty constructor for JSON.
   */
  @SuppressWarnings("unused")
  private Action()
  {
    //JSON Constructor!
  }

  /**
   * create a new Action object
   * 
   * @param id action id
   * @param name action name
   * @param stateId affected stateId
   * @param systemStep is a system step
   * @param intern is internal
   * @param deleted is deleted
   * @param special is special handling needed
   */
  public Action( int id, String name, int stateId, boolean systemStep, boolean intern, boolean deleted, int special )
  {
    actionId = id;
    this.name = name;
    this.stateId = stateId;
    this.systemStep = systemStep;
    this.intern = intern;
    this.deleted = deleted;
    this.special = special;

    // Only the id passed in picks the parameters; a later setId does not recompute them.
    if (actionId == 10 || actionId == -3)
    {
      parameters = 2;
    }
    else
    {
      parameters = 1;
    }
  }

  /**
   * get the id of this action
   * 
   * @return int actionID see {@link #actionId}
   */
  public int getId()
  {
    return actionId;
  }

  /**
   * get the name of this action
   *
   * @return the name see {@link #name}
   */
  public String getName()
  {
    return name;
  }

  /**
   * get if the text for the action is mandatory
   * 
   * @return boolean, if mandatory see {@link #special}
   */
  public boolean isTextMandatory()
  {
    // Bit 2 of special marks mandatory text; other bits are ignored here.
    return (special & 2) > 0;
  }

  /**
   * get if the action is internal
   * 
   * @return internal see {@link #intern}
   */
  public boolean isIntern()
  {
    return intern;
  }

  /**
   * get if step is deleted
   * @return deleted see {@link #deleted}
   */
  public boolean isDeleted()
  {
    return deleted;
  }

  /**
   * get the special handling flags of this action
   * @return special flags see {@link #special}
   */
  public int getSpecial()
  {
    return special;
  }

  /**
   * get, if the action is a system step
   * 
   * @return systemStep see {@link #systemStep}
   */
  public boolean isSystemStep()
  {
    return systemStep;
  }

  /**
   * get the state that is affected from this action
   * @return affected staus see {@link #stateId}
   */
  public int getStateId()
  {
    return stateId;
  }

  /**
   *  @deprecated Use {@link #isSystemStep()} here you can only check for systemsteps according to the definitions/constants
   * 
   * @param aktID
   * @return true, if the action is a system step, otherwise false
   */
  @Deprecated // only systemsteps which are defined in the core. Not for adding.
  public static boolean isSystemStep( int aktID )
  {
    // Checks only the ids in the SYSTEMSTEPS constant, not the systemStep flag of any instance.
    for (int s : SYSTEMSTEPS)
    {
      if (s == aktID)
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * get the supported parameter bits of this action
   * 
   * @return the parameter bits
   */
  public int getParameters()
  {
    return parameters;
  }

  /**
   * check if all bits of the given parameter are supported
   * 
   * @param aktionsParameter the parameter bits
   * @return true, if supported
   */
  public boolean isParameterSupported( int aktionsParameter )
  {
    // All requested bits must be set. A zero argument always returns true, e.g.
    // isParameterSupported(3) is false when parameters is 1.
    return (parameters & aktionsParameter) == aktionsParameter;
  }
  
  /**
   * set another id for this object
   * 
   * @param actionID actionID see {@link #actionId}
   */
  public void setId( int actionID )
  {
    this.actionId = actionID;
  }
  
  @Override
  public String toString()
  {
    return getName();
  }

  public void setStateId( int statusId )
  {
    this.stateId = statusId;
  }
  
  /**
   * Check if the action id belongs to an old style internal action.
   * 
   * @param id the id of the action.
   * @return true if the action is an old style internal action, otherwise false. 
   */
  public static boolean isOldStyleInternal( int id )
  {
    // The listed ids are excluded; every other id up to 10, negatives included, counts as
    // old-style internal.
    switch( id )
    {
      case -25:
      case -3:
      case 1:
      case 2:
      case 9:
      case 10:
        return false;
        
      default:
        return id <= 10;
    }
  }
}
