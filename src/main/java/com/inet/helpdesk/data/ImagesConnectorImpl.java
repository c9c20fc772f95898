/*
 * Maps file names, mimetypes, ticket data entries and device types to image URLs, and every path
 * ends in resolveImageURL. The nested enum turns a file extension or a mimetype into an icon file
 * name such as pdf_32.png, which the two mimetype methods prefix with mimetypes/ before resolving.
 * getDataImage builds a Resource entry, sets its deleted, readable and writeable flags in the
 * resource, location and user group branches, and asks the server values connector for a node
 * image name. resolveImageURL looks a relative path up through a plugin resolver, two local
 * directories and the class path, and may replace the result with a scaled PNG data URL.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.inventory.DeviceType;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ImageScaler;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;

public class ImagesConnectorImpl implements ImagesConnector {

    /**
     * Each constant name serves both as the icon file prefix and as the lowercase file extension
     * it matches, and its arguments are the mimetypes that select it. Constants given only an
     * empty string are reachable by extension alone, because an empty mimetype is trimmed and sent
     * to the default icon before any lookup.
     */
    private static enum MimeTypeMapper {
        apk(""),
        avi("video/x-msvideo"),
        bmp("image/bmp", "image/x-bmp", "image/x-ms-bmp"),
        cfg(""),
        conf(""),
        css("text/css"),
        csv("text/comma-separated-values"),
        doc("application/msword"),
        docx("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        dot(""),
        eml(""),
        file("application/x-unknown"),
        gif("image/gif"),
        gz("application/gzip"),
        htm("text/html"),
        html(""),
        ini("application/octet-stream"),
        ipa(""),
        iso(""),
        jar("application/java-archive"),
        java("application/x-java-jnlp-file"),
        jnlp(""),
        jpeg(""),
        jpg("image/jpeg"),
        js("application/javascript"),
        json("application/json"),
        less(""),
        log(""),
        mim("message/rfc822"),
        mp3("audio/mpeg"),
        mp4("audio/mp4", "video/mp4"),
        mpeg("video/mpeg"),
        msg(""),
        odp("application/vnd.oasis.opendocument.presentation"),
        ods("application/vnd.oasis.opendocument.spreadsheet"),
        ogg("audio/ogg"),
        ogv("video/ogg"),
        pdf("application/pdf"),
        php("application/x-httpd-php"),
        pl(""),
        png("image/png"),
        ppt("application/mspowerpoint"),
        pptx("application/vnd.openxmlformats-officedocument.presentationml.presentation"),
        properties(""),
        ps("application/postscript"),
        rar("application/x-rar-compressed", "application/x-rar", "application/rar"),
        rpt(""),
        rtf("application/rtf"),
        svg("image/svg+xml"),
        sql(""),
        tar("application/x-tar"),
        tex("application/x-latex"),
        tgz(""),
        tif("image/tiff"),
        tiff(""),
        txt("text/plain"),
        vcf("text/x-vcard"),
        wav("audio/wav"),
        weba("audio/webm"),
        webm("video/webm"),
        webp("image/webp"),
        xls("application/vnd.ms-excel"),
        xlsx("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        xml("text/xml"),
        zip("application/x-zip-compressed", "application/zip", "multipart/x-zip");

        /**
         * Rewrites an extension before the enum lookup, so a file named paper.latex is looked up
         * as tex and gets the tex icons.
         */
        private static final HashMap<String, String> EXTENSION_MAP = new HashMap<String, String>() {

            /**
             * serialVersionUID
             */
            private static final long serialVersionUID = 1L;

            {
                put("properties", "prop");
                put("latex", "tex");
            }
        };

        /**
         * Filled once by the constructor and afterwards only read by getImageByMimetype.
         */
        private HashSet<String> mimetypes = new HashSet<>();

        /**
         * @param mimetypes the mimetype
         */
        private MimeTypeMapper(String... mimetypes) {
            // A null varargs array leaves the set empty instead of throwing.
            if (mimetypes != null) {
                for (String s : mimetypes) {
                    this.mimetypes.add(s);
                }
            }
        }

        /**
         * @param size the width and height of the icon to retrieve
         * @return the name of a file icon of the specified size
         */
        private static String getDefaultFileIcon(int size) {
            // Sizes fall into four buckets: up to 16, up to 32, up to 64 and anything larger. Zero
            // or negative sizes get the 16 pixel name, and a size of 40 gives file_64.png.
            if (size <= 16) {
                return "file_16.png";
            }
            if (size <= 32) {
                return "file_32.png";
            }
            if (size <= 64) {
                return "file_64.png";
            }
            return "file_128.png";
        }

        /**
         * Get the name of the icon for the given mimetype.
         *
         * @param mimetype the mimetype
         * @param size     the width and height of the icon to retrieve
         * @return the name of the icon for the mimetype
         */
        private static String getImageByMimetype(String mimetype, int size) {
            if (mimetype == null) {
                return getDefaultFileIcon(size);
            }
            mimetype = mimetype.trim();
            if (mimetype.length() == 0) {
                return getDefaultFileIcon(size);
            }

            // Matching is exact and case-sensitive after trimming, and the first constant in
            // declaration order whose set holds the mimetype wins; video/mp4 with size 100 yields
            // mp4_128.png.
            for (MimeTypeMapper ext : MimeTypeMapper.values()) {
                if (ext.mimetypes.contains(mimetype)) {
                    if (size <= 16) {
                        return ext.name() + "_16.png";
                    }
                    if (size <= 32) {
                        return ext.name() + "_32.png";
                    }
                    if (size <= 64) {
                        return ext.name() + "_64.png";
                    }
                    return ext.name() + "_128.png";
                }
            }
            return getDefaultFileIcon(size);
        }

        /**
         * Get the name of the icon for a file with the given name.
         *
         * @param filename the filename
         * @param size     the width and height of the icon to retrieve
         * @return the name of the icon for the filename
         */
        private static String getImageByFilename(String filename, int size) {
            if (filename == null) {
                return getDefaultFileIcon(size);
            }
            // Lowercasing is needed because valueOf is case-sensitive and every constant name is
            // lowercase.
            filename = filename.toLowerCase().trim();
            if (filename.length() == 0) {
                return getDefaultFileIcon(size);
            }

            try {
                // try by extension
                String ext = "file";
                int index = filename.lastIndexOf('.');
                // index > 0 skips names that start with a dot and the upper bound skips a trailing
                // dot; both keep ext as file, which is itself a constant and yields the file icon.
                // Example: Report.PDF becomes report.pdf, ext is pdf, and size 20 gives
                // pdf_32.png.
                if (index > 0 && index < filename.length() - 1) {
                    ext = filename.substring(index + 1);
                }
                String mappedExt = EXTENSION_MAP.get(ext);
                if (mappedExt != null) {
                    ext = mappedExt;
                }
                if (size <= 16) {
                    return MimeTypeMapper.valueOf(ext).name() + "_16.png";
                }
                if (size <= 32) {
                    return MimeTypeMapper.valueOf(ext).name() + "_32.png";
                }
                if (size <= 64) {
                    return MimeTypeMapper.valueOf(ext).name() + "_64.png";
                }
                // valueOf throws IllegalArgumentException for an extension without a constant,
                // such as xyz, and the catch turns that into the default icon.
                return MimeTypeMapper.valueOf(ext).name() + "_128.png";
            } catch (IllegalArgumentException e) {
                // default document
                return getDefaultFileIcon(size);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getMimetypeImageByFileName(String filename, int size) {
        // The enum returns a bare icon name, so the mimetypes/ folder prefix is added here; the
        // size is passed again so resolveImageURL can scale the icon.
        return resolveImageURL("mimetypes/" + MimeTypeMapper.getImageByFilename(filename, size), size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getMimetypeImage(String mimetype, int size) {
        // Same path as the file name variant, but the icon is chosen by mimetype.
        return resolveImageURL("mimetypes/" + MimeTypeMapper.getImageByMimetype(mimetype, size), size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getDataImage(int typeID, String key, int size) {
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ServerValuesConnector serverValuesConnector = serverPluginManager.getSingleInstance(ServerValuesConnector.class);

        // The key is always stored as the string key; when it parses as an integer it also becomes
        // the id the branches below look up, otherwise the entry keeps its constructed id.
        Resource entry = new Resource(typeID, -1, null, 0, 0);
        entry.setStringKey(key);
        try {
            entry.setId(Integer.parseInt(key));
        } catch (NumberFormatException e) {
            // ignore
        }

        // Each branch returns null when no record exists for the id, so unknown ids produce no
        // image; any other type id goes straight to the node image lookup.
        if (typeID == 1) {
            // resource
            UserGroupInfo resource = HDUsersAndGroups.getResource(entry.getId());
            if (resource == null) {
                return null;
            }
            entry.setDeleted(!resource.isActive());

            // Readable starts as true and stays true when there is no current account, in which
            // case writeable is not set either.
            boolean readable = true;
            UserAccount account = UserManager.getInstance().getCurrentUserAccount();
            if (account != null) {
                int userIdInt = HDUsersAndGroups.getUserID(account);
                entry.setWriteable(serverValuesConnector.isResourceWritable(entry.getId(), userIdInt, 0));

                boolean isDispacher = SystemPermissionChecker.checkAccess(HdPermissions.DISPATCHER);
                int[] memberRes = ServerUtilities.getOpenOrderController().getResources(userIdInt, isDispacher);
                // A null array means no restriction; a non-null array makes the resource readable
                // only when its id appears in it, so an empty array hides it.
                if (memberRes != null) {
                    readable = false;
                    for (int memberRe : memberRes) {
                        if (memberRe == entry.getId()) {
                            readable = true;
                        }
                    }
                }
            }
            entry.setReadable(readable);
        } else if (typeID == 5) {
            // location
            LocationVO location = LocationManager.getInstance().get(entry.getId());
            if (location == null) {
                return null;
            }
            if (location.isDeleted()) {
                entry.setDeleted(true);
            }
        } else if (typeID == 6) {
            // user group
            UserGroupVO usergroup = UserGroupVOManager.getInstance().get(entry.getId());
            if (usergroup == null) {
                return null;
            }
            if (usergroup.isDeleted()) {
                entry.setDeleted(true);
            }
        }

        // A null or empty image name means the entry has no image, and the method returns null.
        String nodeImageName = serverValuesConnector.getNodeImageName(entry);
        if (nodeImageName != null && nodeImageName.length() != 0) {
            return resolveImageURL(nodeImageName, size);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = {
        "URLCONNECTION_SSRF_FD",
        "PATH_TRAVERSAL_IN"}, justification = "Images are read from defined local locations. Relative path are defined in code.")
    @Override
    public URL resolveImageURL(String relativePath, int size) {
        // Empty paths and paths containing .. return null, so the lookups below cannot step out of
        // the image directories.
        if (StringFunctions.isEmpty(relativePath) || relativePath.contains("..")) {
            return null;
        }
        URL urlToServe = null;
        try {
            try {
                // Parsing succeeds only for absolute URLs, which are answered with null; a
                // relative path continues in the MalformedURLException branch.
                urlToServe = new URL(relativePath);
                // absolute URLs are not resolved
                return null;
            } catch (MalformedURLException e) {
                if (urlToServe == null) {
                    // try finding plugin image
                    urlToServe = TicketValuesImageResolver.getInstance().resolveDataImage(relativePath, size);
                }
                // A URL from the plugin resolver is returned as it is, skipping both the local
                // lookup and the scaling below.
                if (urlToServe == null) {
                    File file;
                    try {
                        // The client image directory is checked first and wins when both
                        // directories hold the file; an exception while resolving either directory
                        // falls through to the class path.
                        file = new File(AppDataLocation.getClientImageDirectoryPath().toFile(), relativePath);
                        if (!file.isFile()) {
                            file = new File(AppDataLocation.getBaseLocationPath().toFile(), relativePath);
                        }
                    } catch (Exception e1) {
                        file = null;
                    }
                    if (file != null && file.isFile()) {
                        urlToServe = file.toURI().toURL();
                    } else {
                        String resPath = "com/inet/helpdesk/images/" + relativePath;
                        urlToServe = getClass().getClassLoader().getResource(resPath);
                        // A resource URL ending in a slash names a directory, not an image, so it
                        // is dropped and logged as not found.
                        if (urlToServe != null && urlToServe.toString().endsWith("/")) {
                            urlToServe = null;
                        }
                        if (urlToServe == null) {
                            LogManager.getApplicationLogger().error("Image not found: " + relativePath);
                        }
                    }
                    // Size 16 returns the found URL unscaled; any other size reads the image and,
                    // when the scaler returns data, serves it inline as a base64 PNG data URL with
                    // a #scaled fragment when the scaler reports a change.
                    if (urlToServe != null && size != 16) {
                        try (InputStream inputStream = urlToServe.openStream()) {
                            ImageScaler.ImageScalerResult result = ImageScaler.scale(inputStream, size);
                            if (result == null || result.getImageData() == null) {
                                return urlToServe;
                            }
                            return new URL("data:image/png;base64," + Base64.getEncoder().encodeToString(result.getImageData()) + (result.isScaled() ? "#scaled" : ""));
                        } catch (Throwable t) {
                            // A failure while reading or scaling is logged, and the unscaled URL
                            // is then returned by the final statement.
                            HDLogger.error(t);
                        }
                    }
                }
            }
        } catch (MalformedURLException e) {
            // Reached when turning the found file into a URL fails; urlToServe is still null at
            // that point.
            return urlToServe;
        }
        return urlToServe;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getDeviceTypeImage(int deviceID, int size) {
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ServerDataConnector serverDataConnector = serverPluginManager.getSingleInstance(ServerDataConnector.class);

        try {
            ArrayList<DeviceType> deviceTypes = serverDataConnector.getDeviceTypes();
            for (DeviceType deviceType : deviceTypes) {
                // The first device type whose type id matches decides the result, even when its
                // image is null.
                if (deviceType.getGerTypeId() == deviceID) {
                    String image = deviceType.getImage();
                    if (image == null) {
                        return null;
                    }
                    return resolveImageURL(image, size);
                }
            }
        } catch (ServerDataException sde) {
            // A failed device type lookup is logged and yields null, as does an unknown device id.
            HDLogger.error(sde);
        }

        return null;
    }

}
