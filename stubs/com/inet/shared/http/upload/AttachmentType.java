// Stand-in for the platform's com.inet.shared.http.upload.AttachmentType, written from its callers in this tree.
package com.inet.shared.http.upload;

/**
 * The kinds of uploaded content.
 */
public enum AttachmentType
{
    Attachment, EmbeddedImage, Signature, Unknown
}
