/*
 * Keeps UploadTasks whose local path begins with prefix. It is a plain string match, so "/a/b"
 * accepts "/a/b/c" and also "/a/bc".
 */
package app.netdisk;

import java.util.function.Predicate;

public final   class NamePrefixFilter implements Predicate {
        public final String prefix;
        public NamePrefixFilter(final String prefix){
            this.prefix=prefix;
        }
        @Override
        public final boolean test(final Object o) {
            final UploadTask task=(UploadTask)o ;
            final String prefix=this.prefix;
            return task.getLocalPath().startsWith(prefix);
        }
    };
