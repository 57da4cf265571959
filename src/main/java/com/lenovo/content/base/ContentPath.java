/*
 * Keeps one process-wide tree of path nodes, rooted at a static container, so that each
 * slash-separated path string maps to one shared node. getContainer and getItem split a path into
 * segments. They then walk down from the root, creating any missing container or item node on the
 * way through getSubContainer and getSubItem. A node can hold a weak reference to a content object
 * bound with setObject. Every read and change of the tree locks the ContentPath class monitor, so
 * node creation and lookup share one critical section.
 */
package com.lenovo.content.base;

import com.lenovo.anyshare.sdk.internal.ActivityChecker;
import com.lenovo.anyshare.sdk.internal.KeyValueMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContentPath {

    /**
     * The root has no parent, and getSegments never includes its segment, so the root prints as an
     * empty string.
     */
    private static ContainerContentPath rootPath = new ContainerContentPath(null, "ROOT");

    private final ContainerContentPath parent;
    private final String segment;
    /**
     * Held weakly so that binding does not keep the content alive; getObject returns null before
     * setObject is called or after the object is collected.
     */
    private WeakReference<ContentObject> objectRef;

    private ContentPath(ContainerContentPath parent, String segment) {

        ActivityChecker.assertNotNull(segment);

        this.parent = parent;
        this.segment = segment;

    }

    public ContentPath getParent() {

        synchronized (ContentPath.class) {
            // Only the root may have a null parent, so every other node returns a container here.
            ActivityChecker.assertNotNull(Boolean.valueOf(this == rootPath || parent != null));

            return parent;
        }

    }

    public void setObject(ContentObject object) {

        synchronized (ContentPath.class) {
            // The kinds must match: items bind only to item paths and containers only to container
            // paths.
            ActivityChecker.assertTrue((object instanceof ContentItem && this instanceof ItemContentPath)
                    || (object instanceof ContentContainer && this instanceof ContainerContentPath));
            // The object learns its path before the reference is stored; a later call replaces the
            // earlier binding.
            object.setContentPath(this);
            objectRef = new WeakReference<ContentObject>(object);
        }
    }

    public ContentObject getObject() {

        synchronized (ContentPath.class) {
            return objectRef == null ? null : objectRef.get();
        }

    }

    @Override
    public String toString() {

        synchronized (ContentPath.class) {
            StringBuilder builder = new StringBuilder();
            // Each segment gets a leading slash, so segments ["a", "b"] give "/a/b".
            String[] segments = getSegments();
            for (int i = 0; i < segments.length; i++) {
                builder.append("/");
                builder.append(segments[i]);
            }
            return builder.toString();
        }
    }

    public static ContentPath getContainer(String path) {

        ActivityChecker.assertNotNull(path);

        synchronized (ContentPath.class) {
            String[] segments = parseSegments(path);

            ContainerContentPath currentContainer;
            // Both "" and "/" parse to zero segments and resolve to the root.
            if (segments.length == 0) {
                currentContainer = rootPath;
            } else {
                currentContainer = rootPath;
                // Every segment, the last included, is resolved as a container and created if
                // absent; an item already stored under one of these names fails the assertion in
                // getSubContainer.
                for (int i = 0; i < segments.length - 1; i++) {
                    currentContainer = currentContainer.getSubContainer(segments[i]);
                }
                currentContainer = currentContainer.getSubContainer(segments[segments.length - 1]);
                ActivityChecker.assertNotNull(currentContainer);
            }

            return currentContainer;
        }

    }

    public static ContentPath getItem(String path) {

        ActivityChecker.assertNotNull(path);

        synchronized (ContentPath.class) {
            String[] segments = parseSegments(path);

            // An item needs at least one segment, so "" and "/" fail here.
            ActivityChecker.assertTrue(segments.length > 0);

            ContainerContentPath currentContainer = rootPath;
            // All but the last segment are containers; "/a/b/c" walks through a and b, then asks b
            // for item c.
            for (int i = 0; i < segments.length - 1; i++) {
                currentContainer = currentContainer.getSubContainer(segments[i]);
            }

            ItemContentPath item = currentContainer.getSubItem(segments[segments.length - 1]);
            ActivityChecker.assertNotNull(item);

            return item;

        }
    }

    /**
     * Makes two passes, because the walk runs from leaf to root: the first counts hops to size the
     * array, the second fills it from the end, so for c under b under a, level is 3 and indexes 2,
     * 1, 0 are filled.
     */
    private String[] getSegments() {

        synchronized (ContentPath.class) {
            int level = 0;
            ContentPath cp = this;
            for (; cp != rootPath; cp = cp.parent, level++)
                ;

            String[] res = new String[level];
            for (cp = this, --level; cp != rootPath; cp = cp.parent, level--) {
                res[level] = cp.segment;
            }

            return res;
        }
    }

    // Splits a path on '/', except for slashes enclosed in braces.
    private static String[] parseSegments(String path) {

        int n = path.length();

        String[] res;

        if (n == 0) {
            res = new String[0];
        } else if (path.charAt(0) == '/') {
            int i = 1;
            ArrayList<String> segments = new ArrayList<String>();
            while (i < n) {
                // Scans from i to the next slash at brace depth zero, or to the end, so
                // "/a{x/y}/b" gives "a{x/y}" and "b".
                int braceLevel = 0, j = i;
                for (; j < n; j++) {
                    char c = path.charAt(j);

                    if (c == '{') {
                        braceLevel++;
                    } else if (c == '}') {
                        braceLevel--;
                    } else if (braceLevel == 0) {
                        if (c == '/') {
                            break;
                        }
                    }
                }
                // Braces must balance within each segment, otherwise the whole path is rejected.
                if (braceLevel != 0) {
                    throw new RuntimeException("unbalanced brace in path:" + path);
                }
                // Empty segments are kept, so "/a//b" gives "a", "", "b", but a trailing slash
                // adds none because the loop stops once i reaches n.
                segments.add(path.substring(i, j));
                i = j + 1;
            }

            res = new String[segments.size()];
            segments.toArray(res);
        } else {
            throw new RuntimeException("malformed path:" + path);
        }

        return res;

    }

    static class ContainerContentPath extends ContentPath {

        /**
         * Created lazily on the first lookup; containers and items share one namespace, with one
         * node per name.
         */
        KeyValueMap<String, ContentPath> children;

        ContainerContentPath(ContainerContentPath parent, String segment) {
            super(parent, segment);
        }

        public ContainerContentPath getSubContainer(String segment) {

            synchronized (ContentPath.class) {
                if (children == null) {
                    children = new KeyValueMap<String, ContentPath>();
                }

                ContainerContentPath subContainer = null;

                // An existing child under this name must already be a container.
                ContentPath rawSub = children.get(segment);
                if (rawSub != null) {
                    ActivityChecker.assertTrue(rawSub instanceof ContainerContentPath);
                    subContainer = (ContainerContentPath) rawSub;
                }

                // Missing children are created and stored, so later lookups of the same path
                // return the same node.
                if (subContainer == null) {
                    subContainer = new ContainerContentPath(this, segment);
                    children.put(segment, subContainer);
                }

                ActivityChecker.assertNotNull(subContainer);
                return subContainer;
            }

        }

        public ItemContentPath getSubItem(String segment) {

            synchronized (ContentPath.class) {
                if (children == null) {
                    children = new KeyValueMap<String, ContentPath>();
                }

                ItemContentPath subItem = null;

                ContentPath rawSub = children.get(segment);
                if (rawSub != null) {
                    // An existing child under this name must already be an item.
                    ActivityChecker.assertTrue(rawSub instanceof ItemContentPath);
                    subItem = (ItemContentPath) rawSub;
                }

                if (subItem == null) {
                    subItem = new ItemContentPath(this, segment);
                    children.put(segment, subItem);
                }

                ActivityChecker.assertNotNull(subItem);
                return subItem;
            }

        }

    }

    /**
     * A leaf node with no children, and the only kind getItem returns.
     */
    static class ItemContentPath extends ContentPath {

        ItemContentPath(ContainerContentPath parent, String segment) {
            super(parent, segment);
        }
    }

}
