package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.annotations.JsonData;
import com.inet.editor.HtmlConverter;

import java.util.Locale;

/**
 * The text of a REA step as it is stored: the text and whether it is HTML. Immutable; see
 * {@link MutableReaStepText} for editing.
 */
@JsonData
public class ReaStepTextVO
{

  /**
   * Every call of empty() returns this one instance. The class has no setters, so the instance is
   * never changed.
   */
  private static final ReaStepTextVO EMPTY = new ReaStepTextVO( "", false );

  /**
   * Never null for instances from {@link #of(String, boolean)}; JSON data without it reads as "".
   */
  private String text;

  private boolean htmlContent;

  private ReaStepTextVO()
  {
    // json constructor
  }

  private ReaStepTextVO( String text, boolean htmlContent )
  {
    this.text = text;
    this.htmlContent = htmlContent;
  }

  /**
   * @param text the text, null is taken as ""
   * @param htmlContent true if the text is HTML
   * @return the text object
   */
  public static ReaStepTextVO of( String text, boolean htmlContent )
  {
    return new ReaStepTextVO( text == null ? "" : text, htmlContent );
  }

  /**
   * @return an empty plain text
   */
  public static ReaStepTextVO empty()
  {
    return EMPTY;
  }

  /**
   * @return the text, never null
   */
  public String getText()
  {
    // JSON data without a text leaves the field null. Reading it through here turns that into "".
    return text == null ? "" : text;
  }

  /**
   * @return true if the text is HTML
   */
  public boolean hasHtmlContent()
  {
    return htmlContent;
  }

  /**
   * Whether the text shows nothing: a plain text of only white space, or an HTML text without visible
   * text and without an image, for example "&lt;p&gt;&amp;nbsp;&lt;/p&gt;".
   *
   * @return true if there is no content to show
   */
  public boolean isEmpty()
  {
    String value = getText();
    if( value.trim().isEmpty() )
    {
      return true;
    }
    if( !htmlContent )
    {
      return false;
    }
    // html2text drops tags, so a text holding only an image would look empty; the "<img" check
    // keeps it as content. The text is lower-cased so "<IMG" counts too.
    return HtmlConverter.html2text( value ).trim().isEmpty() && !value.toLowerCase( Locale.ROOT ).contains( "<img" );
  }

  @Override
  public int hashCode()
  {
    // Uses getText(), so a null text hashes like "", matching equals. 1231 and 1237 are the values
    // Boolean.hashCode gives.
    return 31 * getText().hashCode() + (htmlContent ? 1231 : 1237);
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null || getClass() != obj.getClass() )
    {
      return false;
    }
    ReaStepTextVO other = (ReaStepTextVO)obj;
    return htmlContent == other.htmlContent && getText().equals( other.getText() );
  }
}
