/*
 * Accepts an UploadTask when its local path starts with prefix. An empty prefix accepts every
 * task, and any non-UploadTask throws ClassCastException.
 */
package app.netdisk;

import java.util.function.Predicate;

public final  class PathPrefixFilter implements Predicate {
        public final String prefix;
        public PathPrefixFilter(final String prefix){
            this.prefix=prefix;
        }

        @Override
        public final boolean test(final Object o) {
            UploadTask task=(UploadTask)o ;

            return task.getLocalPath().startsWith(this.prefix);
        }
    };
