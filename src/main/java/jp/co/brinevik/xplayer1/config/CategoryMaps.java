/*
 * Static lookup tables keyed by category name: role labels, genre labels, and an alias map that
 * folds several category names onto a smaller set, plus the two display kinds.
 */
package jp.co.brinevik.xplayer1.config;

import java.util.HashMap;
import java.util.Map;

public final class CategoryMaps {
    public static final class Kind {
        public final static int GRID = 1;
        public final static int LIST = 2;

        /**
         * Returns a copy, so callers cannot change the shared kindValues array; the result is {1,
         * 2}.
         */
        public static int [] copyKinds() {
            return kindValues.clone();
        }
        private final static int [] kindValues = new int [] { GRID, LIST };

        protected Kind() {
        }
    }

    static public final Map roleLabels = new HashMap();
    static {
        roleLabels.put( "av", "女優" );
        roleLabels.put( "comic", "作者" );
        roleLabels.put( "gravure", "女優" );
    }

    static public final Map genreLabels = new HashMap();
    static {
        genreLabels.put( "av", "動画" );
        genreLabels.put( "anime", "アニメ" );
        genreLabels.put( "comic", "漫画" );
        genreLabels.put( "gravure", "グラビア" );
    }

    // カテゴリ名を変換するマップ
    static public final Map categoryAliases = new HashMap();
    static {
        // Names already in the target form map to themselves, so a lookup of "av" or either dojin
        // name returns the same name, while an unlisted name gets null.
        categoryAliases.put( "dojin_anime", "dojin_anime" );
        categoryAliases.put( "shirouto", "av" );
        categoryAliases.put( "gravure", "av" );
        categoryAliases.put( "anime", "av" );
        categoryAliases.put( "dojin_comic", "dojin_comic" );
        categoryAliases.put( "adult_comic", "comic" );
        categoryAliases.put( "adult_movie", "av" );
        categoryAliases.put( "av", "av" );
    }
}
