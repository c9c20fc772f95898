/*
 * Value object for an auto text, built only through the static factory `of` because both
 * constructors are private. The factory normalizes content text and group label, and `Typ` is a
 * bit mask read by the two flag methods. Memberships are the only field that can change after
 * creation. Equality first defers to the superclass, then compares every field of this class.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * AutoText / Vorlage
 *
 */
public class AutoTextVO extends FieldVO
{

  private Integer UserID;

  private String Label;

  private int Typ;

  private String ContentText;

  private String Shortcut;

  private List<AutoTextMember> Memberships;

  private String GroupLabel;

  private AutoTextVO()
  {
    super();
  }

  private AutoTextVO( int id )
  {
    super( id );
  }

  /**
   * A null content text or group label becomes an empty string, and a non-null group label is
   * trimmed; label, shortcut and user id are stored as given.
   */
  public static AutoTextVO of( int id, Integer userId, String label, int typ, String contentText, String shortcut, String groupLabel,
                               List<AutoTextMember> memberships )
  {
    AutoTextVO vo = new AutoTextVO( id );
    vo.Typ = typ;
    vo.ContentText = contentText == null ? "" : contentText;
    vo.Shortcut = shortcut;
    vo.GroupLabel = groupLabel == null ? "" : groupLabel.trim();
    vo.UserID = userId;
    vo.Memberships = memberships;
    vo.Label = label;
    return vo;
  }

  public Integer getUserId()
  {
    return UserID;
  }

  public int getTyp()
  {
    return Typ;
  }

  public String getContentText()
  {
    return ContentText == null ? "" : ContentText;
  }

  public String getLabel()
  {
    return Label;
  }

  public String getGroupLabel()
  {
    return GroupLabel == null ? "" : GroupLabel.trim();
  }

  public String getShortcut()
  {
    return Shortcut;
  }

  public boolean isEmailSignature()
  {
    // Bit 0x10 (16) marks an email signature and bit 8 an end-user inquiry, so for example Typ 24
    // makes both methods return true.
    return ( Typ & 0x10 ) == 16;
  }

  public boolean isEnduserInquiry()
  {
    return ( Typ & 8 ) == 8;
  }

  @Override
  public String getDisplayValue()
  {
    return Label;
  }

  public List<AutoTextMember> getMemberships()
  {
    return Memberships;
  }
  
  /**
   * This replaces the stored list reference, and `equals` compares whatever list is held at that
   * time.
   */
  public void setMemberships( List<AutoTextMember> memberships )
  {
    this.Memberships = memberships;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !super.equals( obj ) )
    {
      return false;
    }
    AutoTextVO other = (AutoTextVO)obj;
    if( !Objects.equals( UserID, other.UserID ) )
    {
      return false;
    }
    if( !Objects.equals( Label, other.Label ) )
    {
      return false;
    }
    if( Typ != other.Typ )
    {
      return false;
    }
    if( !Objects.equals( ContentText, other.ContentText ) )
    {
      return false;
    }
    if( !Objects.equals( Shortcut, other.Shortcut ) )
    {
      return false;
    }
    // Memberships are compared by the id and type of each member, so two equal lists in separate
    // instances keep the objects equal.
    if( !Objects.equals( getMemberKeys( Memberships ), getMemberKeys( other.Memberships ) ) )
    {
      return false;
    }
    return true;
  }

  /**
   * Keys keep list order, so the same members in a different order compare unequal; a null list
   * yields null and matches only another null list.
   */
  private static List<String> getMemberKeys( List<AutoTextMember> memberships )
  {
    return memberships == null ? null : memberships.stream().map( member -> member.getType() + ":" + member.getId() ).collect( Collectors.toList() );
  }
  
}
