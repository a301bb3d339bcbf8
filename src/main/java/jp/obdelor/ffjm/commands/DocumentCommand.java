/*
 * Lets page script open a platform document through Service.openDocument. The injected script
 * defines, on the window object named by resetClient(), the codes 1 and 2 and an
 * openPlatformDocument(type) function that navigates to this command's scheme and path with #type=
 * set to the code. execute() then turns the code back into a document type.
 */
package jp.obdelor.ffjm.commands;

import com.ralnevan.android.social.jp.Service;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.jsbridge.BasePlugin;

public class DocumentCommand extends BasePlugin {
  private static final String TAG = DocumentCommand.class.getSimpleName();

  public DocumentCommand() {
  }

  @Override
  public String getPath() {
    return "/openPlatformDocument";
  }

  @Override
  public String getScript() {
    return "if(!window." + resetClient() + "){" +
    "window." + resetClient() + "={};}" +
    "window." + resetClient() + ".WebqroomPlatformDocumentContact = 1;" +
    "window." + resetClient() + ".WebqroomPlatformDocumentLegal = 2;" +
    "window." + resetClient() + ".openPlatformDocument=function(type){" +
    "location.href='" + getScheme() + "://" + getPath() + "#type='+type;" +
    "};";
  }

  @Override
  public void execute(BaseGameActivity activity, Map<String, String> params) {
    String sType = params.get("type");

    // Only "1" (contact) and "2" (legal) open anything; a missing or other type is ignored.
    if (sType != null) {
      if (sType.equals("1")) {
        openDocument(Service.DocumentType.CONTACT);
      } else if (sType.equals("2")) {
        openDocument(Service.DocumentType.LEGAL);
      }
    }
  }

  /**
   * Display the Platform Document.
   *
   * @param type - Document Type : {@link Service.DocumentType}
   */
  private void openDocument(Service.DocumentType type) {
    // Closing the document runs nothing further.
    Service.openDocument(type, new Service.OnDialogComplete() {
      // platform document close callback
      @Override
      public void onDismiss() {
      }
    });
  }
}
