/*
 * Saves one autotext sent by the client. If the description carries an id, the existing record is
 * updated; otherwise a new one is added and owned by the current helpdesk user. Before saving, the
 * HTML body is read from the "htmleditor" field, attachments marked for removal are deleted, and
 * each uploaded multipart part is wrapped as a lazily opened LargeContent. Once the autotext has
 * an id, those uploads (plus any attachments of a duplicated autotext) are attached to it, but
 * only when the "attachments" plugin is loaded. Streams opened during the save are collected and
 * closed in the finally block, and every failure reaches the client as a ClientMessageException.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.autotext.data.AutoTextDescription;
import com.inet.helpdesk.config.autotext.data.AutoTextGroupsDescription;
import com.inet.helpdesk.config.autotext.data.SaveAutoTextsRequest;
import com.inet.helpdesk.config.autotext.data.TargetEntry;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextMember;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * save autotext
 */
public class SaveAutoText extends ServiceMethod<SaveAutoTextsRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke(HttpServletRequest req, HttpServletResponse resp, SaveAutoTextsRequest payload)
            throws IOException {
        // Holds every stream that the attachment providers below hand out, so the finally block
        // can close them after the manager and helper have read them. The anonymous providers
        // write into it, so it must exist before the upload loop.
        ArrayList<InputStream> openStream = new ArrayList<InputStream>();
        try {
            AutoTextDescription desc = payload.getAutoTextDescription();
            GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
            Integer hdUserId = HDUsersAndGroups.getUserID(currentUserAccountID);
            AutoTextManager man = ServerPluginManager.getInstance().getSingleInstance(AutoTextManager.class);
            HashMap<String, String> fieldValues = payload.getFieldValues();
            // The body comes from the "htmleditor" field value, and its attachment paths are
            // rewritten for the server before it is stored.
            String htmlText = fieldValues.get("htmleditor");
            htmlText = TicketFunctions.correctAttachmentPathesForServer(htmlText);
            Integer autotextId = desc.getId();
            ArrayList<String> deleteAttachments = payload.getDeleteAttachments();
            // Deleting attachments only applies to an autotext that already has an id, and only
            // when the attachments plugin is loaded.
            if (autotextId != null) {
                if (deleteAttachments != null && !deleteAttachments.isEmpty()) {
                    if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
                        AutoTextAttachmentHelper.deleteAutoTextAttachments(autotextId, deleteAttachments);
                    }
                }
            }
            List<LargeContent> addedAttachments = new ArrayList<>();
            if (payload.getAttachments() != null) {
                // Parts are matched to descriptions by position: the first description reads part
                // "attachment0", the second "attachment1", so the client must send the parts in
                // the same order as the descriptions.
                int attachmnetNumber = 0;
                for (AttachmentDescription ad : payload.getAttachments()) {
                    Part f = req.getPart("attachment" + (attachmnetNumber++));
                    // No stream is opened here. getStream opens the part only when a consumer asks
                    // for it, records the stream in openStream for closing, and turns any failure
                    // into a ClientMessageException.
                    LargeContent lc = new LargeContent(new LargeContent.InputStreamProvider() {
                        @Override
                        public InputStream getStream() {
                            try {
                                InputStream inputStream = f.getInputStream();
                                openStream.add(inputStream);
                                return inputStream;
                            } catch (Throwable t) {
                                HDLogger.error(t);
                                throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(t));
                            }
                        }

                        @Override
                        public long getSize() {
                            return f.getSize();
                        }
                    });
                    // The type is mapped by constant name onto AttachmentType; a name with no
                    // matching constant makes valueOf throw, which the outer catch reports to the
                    // client.
                    lc.setContentType(AttachmentType.valueOf(ad.getAttachmentType().name()));
                    lc.setLastModified(ad.getLastModified());
                    lc.setName(ad.getName());
                    addedAttachments.add(lc);
                }
            }

            String group = desc.getGroup();
            // An update keeps the owner from the description. A new record is built with id -1 and
            // the current user as owner, and its id is then read back from the value object passed
            // to add, so the attachment step below works on the new record.
            if (autotextId != null) {
                AutoTextVO of = AutoTextVO.of(autotextId, desc.getOwnerId(), desc.getLabel(), desc.getFlags(),
                        htmlText, desc.getShortcut(), group, getMemberList(desc.getAutoTextGroups()));
                man.update(of);
            } else {
                AutoTextVO of = AutoTextVO.of(-1, hdUserId, desc.getLabel(), desc.getFlags(), htmlText, desc.getShortcut(),
                                              group, getMemberList(desc.getAutoTextGroups()));
                man.add(of);
                autotextId = of.getId();
            }

            // Attachments are handled only after the save because they need the autotext id.
            if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
                AutoTextAttachmentHelper.addAttachmentsToAutotext(autotextId, addedAttachments);
                // When the client copied another autotext, that source's attachments are attached
                // to this one as well.
                if (payload.getDuplicatedAutotextId() != null) {
                    AutoTextAttachmentHelper.addDuplAttachmentsToAutotext(autotextId,
                                                                          payload.getDuplicatedAutotextId());
                }
            }
        } catch (Throwable t) {
            // Any failure, including one raised inside getStream, is logged and rethrown with a
            // user-friendly message.
            HDLogger.error(t);
            throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(t));
        } finally {
            // Closes each collected stream. A close failure that is already a
            // ClientMessageException is rethrown unchanged; any other is logged and wrapped.
            for (InputStream stream : openStream) {
                try {
                    stream.close();
                } catch (Throwable t) {
                    if (t instanceof ClientMessageException) {
                        throw t;
                    }
                    HDLogger.error(t);
                    throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(t));
                }
            }
        }
        // The method has a Void result, so the client receives no data.
        return null;
    }

    
    @Override
    public String getMethodName() {
        // Name under which the client calls this service method.
        return "autotext.saveautotext";
    }

    
    @Override
    public short getMethodType() {
        return 1;
    }

    
    /**
     * Returns null when there are no groups, the value is empty, or the parsed list is null or
     * empty. Otherwise it returns one AutoTextMember per TargetEntry, carrying its GUID and entry
     * type, in JSON order.
     */
    private List<AutoTextMember> getMemberList(AutoTextGroupsDescription groups) {
        if (groups == null) {
            return null;
        }
        String value = groups.getValue();

        if (StringFunctions.isEmpty(value)) {
            return null;
        }

        Json json = new Json();
        // The value is a JSON array of TargetEntry objects; an array with two entries yields two
        // members.
        ArrayList<TargetEntry> trgs = json.fromJson(value, ArrayList.class, TargetEntry.class);

        if (trgs == null || trgs.isEmpty()) {
            return null;
        }

        ArrayList<AutoTextMember> menbersList = new ArrayList<>();

        for (TargetEntry targetEntry : trgs) {
            menbersList.add(new AutoTextMember(targetEntry.getGuid(), targetEntry.getEntryType()));
        }

        return menbersList;
    }
}
