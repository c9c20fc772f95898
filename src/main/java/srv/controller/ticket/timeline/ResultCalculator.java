package srv.controller.ticket.timeline;

import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;

import java.time.LocalDateTime;

/**
 * Schnittstelle zur Befüllung der von einem Benutzer/einer Ressource zu bearbeitenden Temporallisten
 */
public interface ResultCalculator {

  /**
   * Hinzufügen einer temporalen Teileinheit
   *
   * @param range Tagesbezogene Verfügbarkeit [Stunde]
   * @param from optionaler Anfang
   * @param to optionales Ende
   */
  void addDayPart(final ResourceFieldWorkingHours.HourRange range, final LocalDateTime from, final LocalDateTime to);

  /**
   * Hinzufügen einer ganztägigen Temporalisteneinheit
   *
   * @param range Tagesbezogene Verfügbarkeit [Stunde]
   */
  void addDay(final ResourceFieldWorkingHours.HourRange range);

}
