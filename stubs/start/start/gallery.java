// Stand-in for the phone's gallery: MediaStore's provider ("media"), holding the one upright photo that the phone was
// given (phone.photo), which the app reads through its content uri
package start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class gallery extends ContentProvider
{
    public static final Uri PHOTO = Uri.parse("content://media/external/images/media/1");
    static File photo;

    public boolean onCreate() { return true; }
    public Cursor query(Uri uri, String[] columns, String where, String[] args, String order)
    {
        MatrixCursor c = new MatrixCursor(columns);
        c.addRow(new Object[]{0});
        return c;
    }
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    public String getType(Uri uri) { return "image/jpeg"; }
    public Uri insert(Uri uri, ContentValues v) { return null; }
    public int delete(Uri uri, String w, String[] a) { return 0; }
    public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
}
