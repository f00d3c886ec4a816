package sk.sysara.matej.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The committed R.java and the table that aapt packages agree: public.xml pins every resource to its R id. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void packagedIdsMatchR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getDeclaredClasses()) {
			String typeName = type.getSimpleName();
			int maxId = 0;
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) continue;
				if (field.getType() == int[].class) {
					for (int attr : (int[]) field.get(null)) {
						try {
							assertEquals(field.getName(), "attr", res.getResourceTypeName(attr));
						} catch (Resources.NotFoundException e) {
							// not defined by the project
						}
					}
					continue;
				}
				if (typeName.equals("styleable")) continue;
				int id = field.getInt(null);
				maxId = Math.max(maxId, id);
				String entry;
				try {
					entry = res.getResourceEntryName(id);
				} catch (Resources.NotFoundException e) {
					continue; // not defined by the project
				}
				assertEquals(field.getName(), "sk.sysara.matej.bible", res.getResourcePackageName(id));
				assertEquals(field.getName(), typeName, res.getResourceTypeName(id));
				assertEquals(field.getName(), entry.replace('.', '_'), field.getName());
			}
			if (maxId == 0) continue;
			try {
				// a resource left out of public.xml would take an id that R.java does not know
				fail(typeName + " has an unpinned resource " + res.getResourceEntryName(maxId + 1));
			} catch (Resources.NotFoundException expected) {
			}
		}
	}
}
