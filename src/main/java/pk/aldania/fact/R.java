package pk.aldania.fact;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_monochrome = 2130903042;
        public static final int ic_launcher_foreground = 2130903041;
    }
    public static final class xml {
        public static final int network_security_config = 2131034113;
        public static final int data_extraction_rules = 2131034112;
    }
    public static final class style {
        public static final int FactTheme = 2130968576;
    }
    public static final class drawable {
        public static final int fact_mark = 2130837504;
    }
    public static final class color {
        public static final int ic_background = 2130771969;
        public static final int fact_navy = 2130771968;
    }
}
