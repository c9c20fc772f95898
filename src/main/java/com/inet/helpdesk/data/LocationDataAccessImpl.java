/*
 * Serves location data over the proxy packet handler: it reads display names and saves edited or
 * new locations through LocationManager, copying the fields of a LocationDataSet into a
 * LocationVO. SQL errors from the manager are rethrown as IOException, the exception these methods
 * declare.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.shared.communication.LocationDataAccess;
import com.inet.helpdesk.shared.model.LocationDataSet;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implementation of interface {@link LocationDataAccess}.
 *
 */
public class LocationDataAccessImpl extends ProxyPacketHandler implements LocationDataAccess {

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Integer, String> getAllDisplayNames(boolean onlyActiveEntries) throws IOException {
        // Entries with a null display value are left out; Collectors.toMap throws
        // IllegalStateException if two locations share an id.
        return LocationManager.getInstance()
                              .getAll(onlyActiveEntries)
                              .stream()
                              .filter(vo -> vo.getDisplayValue() != null)
                              .collect(Collectors.toMap(c -> c.getId(), FieldVO::getDisplayValue));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getRemoteInterface() {
        // Names LocationDataAccess as the interface this handler serves.
        return LocationDataAccess.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocationDataSet updateCustomerData(LocationDataSet data) throws IOException {
        // The default value of the location field marks the standard location, which may be edited
        // but not marked deleted; such a request fails before anything is written.
        int standardLocation = (Integer)HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
        if (standardLocation == data.getGebId() && data.isDeleted()) {
            throw new IOException("Standard location");
        }
        LocationVO vo = new LocationVO(data.getGebId(), data.getName(), data.getComment(), data.getAddress(),
                                       data.getValues(), data.getSlaPriority(), data.isDeleted());
        try {
            LocationManager.getInstance().update(vo);
            return data;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocationDataSet insertCustomerData(LocationDataSet data) throws IOException {
        LocationVO vo = new LocationVO(data.getGebId(), data.getName(), data.getComment(), data.getAddress(),
                                       data.getValues(), data.getSlaPriority(), data.isDeleted());
        try {
            LocationManager.getInstance().add(vo);
            // The id the location object holds after add is copied back, so the caller receives
            // the stored id in the returned data set.
            data.setGebId(vo.getId());
            return data;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

}
