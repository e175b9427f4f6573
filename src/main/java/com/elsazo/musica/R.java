package com.elsazo.musica;

/** Índice de recursos compilados. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2131165263;
        public static int ic_bajar = 2131165272;
        public static int ic_fondo = 2131165279;
        public static int ic_frente = 2131165280;
        public static int ic_next = 2131165281;
        public static int ic_nota = 2131165282;
        public static int ic_pause = 2131165283;
        public static int ic_play = 2131165284;
        public static int ic_prev = 2131165285;

        private drawable() {}
    }

    /** Iconos del launcher */
    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    /** Strings */
    public static final class string {
        public static int app_name = 2131558428;
        public static int canal = 2131558436;

        private string() {}
    }

    /** Estilos del tema */
    public static final class style {
        public static int Tema = 2131624124;

        private style() {}
    }

    /** Recursos XML */
    public static final class xml {
        public static int red = 2131755008;
        public static int rutas = 2131755009;

        private xml() {}
    }
}
