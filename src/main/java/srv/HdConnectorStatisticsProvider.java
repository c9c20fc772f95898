package srv;

import com.inet.helpdesk.shared.ConnectorStatisticsProvider;
import com.inet.jj.srv.QueryStatistic;

import java.util.HashMap;
import java.util.Map;

/**
 * HelpDesk ConnectorStatisticsProvider plugin implementation.
 * Provides a complete list of collected QueryStatistics since the last start of JJServer.
 */
public class HdConnectorStatisticsProvider implements ConnectorStatisticsProvider {

    @Override
    public long getStartDate() {
        // Returns the JJServer start as recorded in ServerUtilities.
        return ServerUtilities.jjserverStart;
    }

    @Override
    public Map<String, QueryStatistic> getQueryStatistics() {
        Map<String, QueryStatistic> queryStatistics = ServerUtilities.getJJServer().getQueryStatistics();
        // A null from the server becomes an empty map, so callers never receive null.
        if( queryStatistics == null ) {
            return new HashMap<String, QueryStatistic>();
        }
        return queryStatistics;
    }

}
