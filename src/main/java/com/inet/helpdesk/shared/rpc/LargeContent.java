package com.inet.helpdesk.shared.rpc;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.shared.http.upload.AttachmentType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains a large object that is not serialized to json. If this object is used as parameter of a RPC it
 * have to be submitted as attachment.
 */
@JsonData
public class LargeContent {
    /**
     * Name, modification time and content type are the fields written to JSON; the content itself
     * has to travel as an attachment.
     */
    private String name;

    private long lastModified;

    private AttachmentType contentType;

    /**
     * Both content sources are transient, so after JSON deserialization both are null until the
     * receiver sets a stream provider.
     */
    private transient byte[] memoryContent;

    private transient InputStreamProvider streamProvider;

    /**
     * The provider of stream.
     */
    @InternalApi
    public interface InputStreamProvider {
        /**
         * @return the InputStream of this object
         */
        InputStream getStream();

        /**
         * @return the size of the content.
         */
        long getSize();
    }

    private LargeContent() {
        // private empty constructor for JSon
    }

    /**
     * Create a new content as a wrapper of the memory content.
     *
     * @param content that should be transeferd
     */
    public LargeContent(byte[] content) {
        this.memoryContent = content;
    }

    /**
     * Create a new content as a wrapper for a stream provider.
     *
     * @param provider the provider.
     */
    public LargeContent(InputStreamProvider provider) {
        this.streamProvider = provider;
    }

    /**
     * Set the stream provider of the content. Setting that will override a set memory content.
     *
     * @param streamProvider the provider to use
     */
    public void setStreamProvider(InputStreamProvider streamProvider) {
        this.streamProvider = streamProvider;
    }

    /**
     * @return the InputStreamProvider that is used internal or null, when a memory content is used.
     */
    public InputStreamProvider getStreamProvider() {
        return streamProvider;
    }

    /**
     * Get the size of the content.
     *
     * @return the size of the content in bytes or -1, when the size is unknown.
     */
    public long getSize() {
        // A stream provider takes precedence over memory content when both are set, in the same
        // order as getContent; -1 means neither is set.
        if (streamProvider != null) {
            return streamProvider.getSize();
        } else if (memoryContent != null) {
            return memoryContent.length;
        }
        return -1L;
    }

    /**
     * @return the content stream.
     * @throws IOException when an error is occur
     */
    public InputStream getContent() throws IOException {
        // Same precedence as getSize. For memory content every call returns a new stream that
        // starts at the first byte.
        if (streamProvider != null) {
            return streamProvider.getStream();
        } else if (memoryContent != null) {
            return new ByteArrayInputStream(memoryContent);
        }
        // Callers always get a stream or this exception, never null; the name in the message may
        // be null.
        throw new IOException("There is no content in LargeContent object '" + name + "'");
    }

    /**
     * Set the name of the content (filename).
     *
     * @param name the filename of the content
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the filename of the content
     */
    public String getName() {
        return name;
    }

    /**
     * Set the date when the content was modified last.
     *
     * @param lastModified date as measures with {@link System#currentTimeMillis()}
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * @return the date when the content was modified last
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Search the large content parts of an array or an object.
     *
     * @param param parameter of an RPC
     * @return a list with all large content objects in the object or an empty list
     */
    public static List<LargeContent> getLargeContent(Object param) {
        List<LargeContent> parts = new ArrayList<>();
        if (param == null) {
            return parts;
        }
        // Only a single LargeContent or an Object array is searched, one level deep; any other
        // object yields an empty list.
        if (param instanceof LargeContent) {
            parts.add((LargeContent)param);
        } else if (param.getClass().isArray()) {
            Object[] ar = (Object[])param;
            for (Object o : ar) {
                if (o instanceof LargeContent) {
                    parts.add((LargeContent)o);
                } else if (o instanceof LargeContent[]) {
                    LargeContent[] lcs = (LargeContent[])o;
                    // Elements of a nested LargeContent array are added unfiltered, while list
                    // items are added only when they are LargeContent instances.
                    for (LargeContent lc : lcs) {
                        parts.add(lc);
                    }
                } else if (o instanceof List) {
                    for (Object item : (List<?>)o) {
                        if (item instanceof LargeContent) {
                            parts.add((LargeContent)item);
                        }
                    }
                }
            }
        }
        return parts;
    }

    /**
     * Get the attachment content type.
     *
     * @return the content type or {@link AttachmentType#Unknown} when none is set.
     */
    public AttachmentType getContentType() {
        if (contentType == null) {
            return AttachmentType.Unknown;
        }
        return contentType;
    }

    /**
     * Set an content type. This is an additional and optional information.
     *
     * @param contentType the new content type.
     */
    public void setContentType(AttachmentType contentType) {
        this.contentType = contentType;
    }

    /**
     * Convert an array of LargeContent to a list.
     *
     * @param attachments array
     * @return modifiable ArrayList
     */
    public static ArrayList<LargeContent> getAttachmentsAsList(LargeContent[] attachments) {
        ArrayList<LargeContent> arrayList = new ArrayList<>();
        // An empty array gives an empty list; a null array makes Collections.addAll throw
        // NullPointerException.
        Collections.addAll(arrayList, attachments);
        return arrayList;
    }

}
