package com.inet.helpdesk.config.autotext.handler;

import com.inet.editor.HtmlConverter;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDuplicator;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper Class for Attachments in AutoText, to not be plugin-dependent
 */
public class AutoTextAttachmentHelper
{

  /**
   * Fetches all Attachments of the given AutoText and returns them as SavedAttachmentData
   *
   * @param autoTextId the Id of the AutoText from which the Attachments are to be taken
   * @return All Attachments of the given AutoText and returns them as SavedAttachmentData
   */
  public static List<SavedAttachmentData> getAutoTextAttachments( int autoTextId )
  {
    AttachmentService attService = (AttachmentService)ServerPluginManager.getInstance()
                                                                         .getSingleInstance( AttachmentService.class );
    try
    {
      ArrayList<SavedAttachmentData> attachments = new ArrayList<>();
      Map<AttachmentRow, AttachmentFileRow> fullAttachmentData = attService.getFullAttachmentDataFor(
        AttachmentOwnerType.AutoTextAttachment, Collections.singletonList( autoTextId ) );
      for(AttachmentRow row : fullAttachmentData.keySet() )
      {
        // Only the keys of the map are read, so the file rows fetched with them are not used here.
        // The flag passed last is always false for AutoText attachments.
        attachments.add( new SavedAttachmentData( row.getOwnerId(), row.getStepId(), row.getAdditionalId(), row.getType()
                                                                                                                .getId(), row.getFileName(),
                                                  MimeTypes.getMimeType( row.getFileName() ), row.getFileLength(),
                                                  row.getLastModified(), row.isEmbedded(), false ) );
      }
      return attachments;
    }
    catch( SQLException ex )
    {
      // The checked SQLException is wrapped so that callers of this method do not have to declare
      // it.
      throw new PersistenceException( ex );
    }
  }

  /**
   * Adds Attachments to the given AutoText's content
   *
   * @param autoTextId  the Id of the AutoText to which the Attachments are to be added
   * @param attachments the Attachments that are to be added
   * @throws Throwable Error when adding to the AutoText
   */
  public static void addAttachmentsToAutotext( int autoTextId, List<LargeContent> attachments ) throws Throwable
  {
    final ExternalImageAttachmentAdder attachmentAdder =
      (ExternalImageAttachmentAdder)ServerPluginManager.getInstance().getSingleInstance( ExternalImageAttachmentAdder.class );
    Map<String, String> imageMap = new HashMap<>();
    if( attachments != null && attachments.size() > 0 )
    {
      for( LargeContent data : attachments )
      {
        // Every attachment is stored under the AutoText with step id -1, whatever its content
        // type. Only embedded images are also recorded for rewriting the HTML.
        AttachmentDescription desc = attachmentAdder.addAttachment( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, data );
        if( data.getContentType() == AttachmentType.EmbeddedImage )
        {
          // This maps the name used inside the content to the stored REST path, so that the
          // compact HTML conversion can point image references at the saved attachment.
          imageMap.put( data.getName(), desc.getRESTfulFilePath() );
        }
      }
    }

    final AutoTextManager man = (AutoTextManager)ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
    final AutoTextVO autoTextVO = man.get( autoTextId );
    String contentText = autoTextVO.getContentText();
    // When the content is empty, the AutoText is not rewritten at all, although the attachments
    // above are already stored.
    if( !StringFunctions.isEmpty( contentText ) )
    {
      // The HTML is compacted with the image map first, so that images that were just uploaded are
      // resolved before external images are turned into attachments.
      contentText = HtmlConverter.getCompactHtmlText( contentText, imageMap, null, true );
      String changed = attachmentAdder.convertExternalImagesToAttachments( AttachmentOwnerType.AutoTextAttachment,
                                                                           autoTextId, -1, contentText );
      // A null result means no external image was converted, so the compacted text is kept.
      if( changed != null )
      {
        contentText = changed;
      }
      // The AutoText is rebuilt with every field copied from the loaded value and only the content
      // text changed.
      man.update( AutoTextVO.of( autoTextId, autoTextVO.getUserId(), autoTextVO.getLabel(), autoTextVO.getTyp(),
                                 contentText, autoTextVO.getShortcut(), autoTextVO.getGroupLabel(),
                                 autoTextVO.getMemberships() ) );
    }
  }


  /**
   * Duplicates existing Attachments of an existing AutoText for the copied AutoText
   *
   * @param autoTextId       the Id of the AutoText to which the Attachments are to be added
   * @param duplAutotextId   the Id of the AutoText from which the Attachments are to be copied
   * @throws java.sql.SQLException Error in getting the Attachments from the Database
   */
  public static void addDuplAttachmentsToAutotext( int autoTextId, Integer duplAutotextId ) throws SQLException
  {
    AttachmentService attachmentService =
        (AttachmentService)ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
    AttachmentDuplicator duplicator = (AttachmentDuplicator)ServerPluginManager.getInstance().getSingleInstance( AttachmentDuplicator.class );
    final Map<AttachmentRow, AttachmentFileRow> fullAttachmentData =
        attachmentService.getFullAttachmentDataFor( AttachmentOwnerType.AutoTextAttachment, Arrays.asList( duplAutotextId ) );
    HashMap<AttachmentKey, AttachmentKey> keyMap = new HashMap<>();

    for( AttachmentRow att : fullAttachmentData.keySet() )
    {
      // Each attachment is duplicated on its own, so the single returned key can be matched to its
      // source key. The new copies belong to autoTextId with step id -1.
      final List<AttachmentKey> duplicateAttachments = duplicator.duplicateAttachments( new ArrayList<AttachmentKey>()
      {{
        add( att.getAttachmentKey() );
      }}, AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, -1 );
      // This records old key to new key, which is used to rewrite references in the content of the
      // copy.
      keyMap.put( att.getAttachmentKey(), duplicateAttachments.get( 0 ) );
    }

    final AutoTextManager man = (AutoTextManager)ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
    final AutoTextVO autoTextVO = man.get( autoTextId );
    // The content is read from the target AutoText. It is expected to still hold the references to
    // the source AutoText's attachments.
    String contentText = autoTextVO.getContentText();
    Set<AttachmentKey> keySet = keyMap.keySet();
    for( AttachmentKey attachmentKey : keySet )
    {
      AttachmentKey attachmentKey2 = keyMap.get( attachmentKey );
      // A plain substring replace of "ownerId/stepId/fileName". For example, "7/-1/logo.png" becomes
      // "12/-1/logo.png" when copying AutoText 7 to 12. A reference whose text is contained in a
      // longer path would be rewritten as well.
      contentText = contentText.replace( attachmentKey.getOwnerId() + "/" + attachmentKey.getStepId() + "/" + attachmentKey.getFileName(),
                                         attachmentKey2.getOwnerId() + "/" + attachmentKey2.getStepId() + "/" + attachmentKey2.getFileName() );
    }
    man.update( AutoTextVO.of( autoTextId, autoTextVO.getUserId(), autoTextVO.getLabel(), autoTextVO.getTyp(), contentText,
                               autoTextVO.getShortcut(), autoTextVO.getGroupLabel(), autoTextVO.getMemberships() ) );
  }

  /**
   * Deletes Attachments of the given AutoText
   *
   * @param autoTextId      the Id of the AutoText whose Attachments are to be deleted
   * @param attachmentNames the Names of the Attachments that are to be deleted
   * @throws IOException Error in deleting the Attachments
   */
  public static void deleteAutoTextAttachments( int autoTextId, List<String> attachmentNames ) throws IOException
  {

    ServerPluginManager spm = ServerPluginManager.getInstance();


    // Nothing is done when the list is empty or the attachments plugin is not loaded, so AutoText
    // handling also works without that plugin.
    if( attachmentNames.isEmpty() || !spm.isPluginLoaded( "attachments" ) )
    {
      return;
    }

    AttachmentService attService = (AttachmentService)spm.getSingleInstance( AttachmentService.class );


    for( String fileName : attachmentNames )
    {
      attService.deleteAttachment( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, fileName );
    }
  }

  /**
   * Deletes all Attachments of the given AutoText
   *
   * @param autoTextId the Id of the AutoText whose Attachments are to be deleted
   * @throws Exception Error in deleting the Attachments
   */
  public static void deleteAllAutoTextAttachments( int autoTextId ) throws Exception
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();

    if( !spm.isPluginLoaded( "attachments" ) )
    {
      return;
    }
    AttachmentService attService = (AttachmentService)spm.getSingleInstance( AttachmentService.class );
    // The names are collected before deleting, so the loop does not iterate over data that the
    // deletions change.
    List<String> allFileNames = attService.getFileNamesFromAttachments( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1 );

    for( String fileName : allFileNames )
    {
      attService.deleteAttachment( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, fileName );
    }
  }

  /**
   * Converts the Attachment into a LargeContent object
   *
   * @param attachmentData an Attachment given as SavedAttachmentData
   * @return an Attachment of the given AutoText and returns it as LargeContent
   * @throws java.sql.SQLException Error in getting Attachments from the database
   */
  public static LargeContent convertToLargeContent( SavedAttachmentData attachmentData ) throws SQLException
  {
    if( attachmentData != null )
    {
      // load attachment content from file

      AttachmentService attService =
          (AttachmentService)ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
      // The key is rebuilt from a REST-style path,
      // "Attachments/<subContext>/<ownerId>/<stepId>/<fileName>/", because the key is derived from
      // that format. The trailing slash is part of the path passed in.
      final AttachmentKey key =
          AttachmentFilePathBuilder.convertRestfulPathToKey( "Attachments/" + AttachmentOwnerType.getTypeForId( attachmentData.getTypeId() )
                                                                                                 .getAttachmentSubContext()
                                                             + "/" + attachmentData.getOwnerId() + "/" + attachmentData.getStepId() +
                                                             "/" + attachmentData.getFileName() + "/" );
      final AttachmentRow row = attService.getAttachment( key );

      if( row != null )
      {
        // The stored file is looked up by checksum and length, not by owner. Identical files can
        // therefore share one stored entry.
        final AttachmentFileRow file = attService.getAttachmentFile( row.getChecksum(), row.getFileLength() );
        if( file != null )
        {
          final PersistenceEntry entry = AppDataLocation.getAttachmentFile( file.getFilePath() );
          if( entry != null )
          {
            // The stream is opened lazily each time it is requested. Failures are logged and give
            // null instead of throwing.
            LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
            {
              @Override
              public InputStream getStream()
              {
                try
                {
                  return entry.getInputStream();
                }
                catch( Exception e )
                {
                  HDLogger.error( e );
                  return null;
                }
              }


              @Override
              public long getSize()
              {
                // The reported size comes from the attachment row, not from the stored file entry.
                return row.getFileLength();
              }

            } );
            // Every loaded attachment is marked as type Signature, whatever its original type.
            lc.setContentType( AttachmentType.valueOf( AttachmentType.Signature.name() ) );
            lc.setLastModified( attachmentData.getLastModified() );
            lc.setName( attachmentData.getFileName() );

            return lc;

          }
        }
      }
    }
    // Null is returned when the data is null, or when the row, the file record or the stored entry
    // cannot be found.
    return null;
  }
}
