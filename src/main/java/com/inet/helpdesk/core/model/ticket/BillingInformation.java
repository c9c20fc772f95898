package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;

import java.math.BigDecimal;

/**
 * Container for the ticket billing information.
 * <ul>
 * <li>{@link #getLumpSum()} returns the userdata lumpsum</li>
 * <li>{@link #isHourlyRated()} return if this user is hourly rated or not</li>
 * </ul>
 * 
 */
@JsonData
public class BillingInformation
{

  /**
   * Billing by hourly rate.
   */
  public static final int VERRECHNUNG_STUNDENSATZ             = 0;

  /**
   * The lumpsum.
   */
  public static final int VERRECHNUNG_PAUSCHALE               = 1;

  /**
   * Hourly rate and lumpsum.
   */
  public static final int VERRECHNUNG_STUNDENSATZ_UND_PAUSCHALE = 2;

  /**
   * No lumpsum.
   */
  public static final int KEINE_PAUSCHALE = -1;

  /**
   * Lumpsum from action.
   */
  public static final int AKTIONS_PAUSCHALE                  = 0;

  /**
   * Lumpsum by userdata A.
   */
  public static final int USERDATEN_PAUSCHALE_A              = 1;

  /**
   * Lumpsum by userdata B.
   */
  public static final int USERDATEN_PAUSCHALE_B              = 2;

  /**
   * Lumpsum by userdata C.
   */
  public static final int USERDATEN_PAUSCHALE_C              = 3;

  /**
   * Null until set; null and zero are distinct.
   */
  private BigDecimal      lumpSum;

  private boolean         hourlyRated                  = false;

  /**
   * Starts with no lump sum and hourlyRated false.
   */
  public BillingInformation()
  {
    //JSON Constructor!
  }

  /**
   * Set lumpsum.
   * 
   * @param lumpsum lumpsum
   */
  public void setLumpSum( BigDecimal lumpsum )
  {
    this.lumpSum = lumpsum;
  }

  /**
   * Get lumpsum.
   * 
   * @return {@link #lumpSum}
   */
  public BigDecimal getLumpSum()
  {
    return lumpSum;
  }

  /**
   * Set hourly Rated.
   * 
   * @param hourlyRate is hourly rated
   */
  public void setHourlyRated( boolean hourlyRate )
  {
    this.hourlyRated = hourlyRate;
  }

  /**
   * Get hourly rated.
   * 
   * @return {@link #hourlyRated}
   */
  public boolean isHourlyRated()
  {
    return hourlyRated;
  }

}
