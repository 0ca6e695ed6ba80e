// Host setting for Robolectric, not app code: its AssetManager.list names the files of a sub-folder as
// "sub/file"; Android names each sub-folder once. Registered in src/test/resources/robolectric.properties.
package host;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(value = AssetManager.class, minSdk = 34)
public class AndroidAssetList extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (String name : ShadowArscAssetManager14.nativeList(ptr, path))
			names.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
		return names.toArray(new String[0]);
	}
}
