// Stand-in for the maker's common storage library, which no registry serves: the app's own files directory.
package files.storage.common.io.utils

import android.content.Context
import java.io.File

object StorageUtils {

    fun getRootDir(context: Context): File = context.filesDir
}
