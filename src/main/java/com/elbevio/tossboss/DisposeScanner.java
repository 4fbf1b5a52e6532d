/*
 * Prints a sorted, to-stderr list of "parent/field.dispose();" lines naming fields that hold
 * Disposable objects, found by walking an object graph through reflection. generateDisposalReport
 * starts collectDisposables on a root, then sorts and prints what it gathered. collectDisposables
 * visits objects breadth-first from a queue, reads every non-primitive, non-enum field, and
 * records the ones whose values are Disposable. A shared scanned set keeps objects from being
 * queued twice. Each label carries only the immediate parent's field name, so a Texture in field
 * "texture" of an object held by field "game" prints as "game/texture.dispose();".
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class DisposeScanner {

	static class SubObject {

		Object scan;
		String fieldName;

		public SubObject(Object scan, String fieldName) {
			this.scan = scan;
			this.fieldName = fieldName;
		}

	}

	public static void generateDisposalReport(Object root) {

		Array<String> disposables = new Array<String>();
		try {
			// A reflection failure is printed, and the lines gathered before it are still sorted
			// and printed.
			collectDisposables(root, disposables);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// Natural String order groups the lines by their parent field name.
		disposables.sort();

		for (String s : disposables) {
			System.err.println(s + ".dispose();");
		}

	}

	private static void collectDisposables(Object root, Array<String> disposables) throws IllegalArgumentException, IllegalAccessException {

		Array<SubObject> objects = new Array<>();
		Set<Object> scanned = new HashSet<Object>();

		Array<Integer> arrays = new Array<>();

		String rootClassName = root.getClass().getName();

		// Roots from any other package produce no lines at all.
		if (rootClassName.startsWith("com.elbevio") || rootClassName.startsWith("com.badlogic")) {

			System.err.println("Root: " + root.getClass().getName());
		} else {
			return;
		}

		// Label used for fields of the starting object itself.
		String parentFieldName = "root";

		// Caps the walk at 1000 visited objects, which ends it even on very large graphs.
		int count = 0;

		do {

			Field[] fields;
			scanned.add(root);

			// Only fields declared by the object's own class are read, not inherited ones.
			fields = root.getClass().getDeclaredFields();

			for (Field f : fields) {
				f.setAccessible(true);
				if (!f.getType().isEnum() && !f.getType().isPrimitive() && !f.getType().isSynthetic()) {

					Object subObj = f.get(root);

					// A value already marked scanned is neither reported nor queued again.
					if (subObj != null && !scanned.contains(subObj)) {
						if (subObj instanceof Disposable) {
							disposables.add(parentFieldName + "/" + f.getName());
						}
						// for arrays, only the first element is followed
						if (subObj instanceof Array) {
							Array a = (Array) subObj;
							if (a.size > 0) {
								subObj = a.get(0);
							}
						}
						if (subObj.getClass().getName().startsWith("com.elbevio") && !subObj.getClass().isArray() && scanned.add(subObj)) {
							// Inserting at the front while pop() takes from the end makes this a
							// FIFO queue, so the walk is breadth-first. Only objects from this
							// package are followed, each once: it is marked scanned when queued.
							objects.insert(0, new SubObject(subObj, f.getName()));
						}
					}
				}
			}

			// When the queue is empty, root becomes null and the do-while ends.
			if (objects.size > 0) {
				SubObject rootSubObj = objects.pop();
				Object scan = rootSubObj.scan;
				scanned.add(scan);
				parentFieldName = rootSubObj.fieldName;
				root = scan;
			} else {
				root = null;
			}

			count++;

		} while (root != null && count < 1000);
	}

}
