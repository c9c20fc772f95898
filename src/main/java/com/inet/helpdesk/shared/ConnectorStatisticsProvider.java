/*
 * Exposes a start date and query statistics mapped by string key.
 */
package com.inet.helpdesk.shared;

import com.inet.jj.srv.QueryStatistic;

import java.util.Map;

public interface ConnectorStatisticsProvider {

  long getStartDate();

  Map<String, QueryStatistic> getQueryStatistics();
}
