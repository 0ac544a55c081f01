package com.meltanor.winter;

/** Application-level resources */
public final class R {

    public static final class attr {
    }
    public static final class drawable {
        public static final int background_winter=0x7f020000;
        public static final int bird_10001=0x7f020001;
        public static final int bird_10002=0x7f020002;
        public static final int bird_10003=0x7f020003;
        public static final int bird_10004=0x7f020004;
        public static final int bird_10005=0x7f020005;
        public static final int bird_10006=0x7f020006;
        public static final int bird_10007=0x7f020007;
        public static final int bird_10008=0x7f020008;
        public static final int bird_10009=0x7f020009;
        public static final int bird_10010=0x7f02000a;
        public static final int bird_10011=0x7f02000b;
        public static final int bird_10012=0x7f02000c;
        public static final int death_0001=0x7f02000d;
        public static final int death_0002=0x7f02000e;
        public static final int death_0003=0x7f02000f;
        public static final int death_0004=0x7f020010;
        public static final int death_0005=0x7f020011;
        public static final int death_0006=0x7f020012;
        public static final int death_0007=0x7f020013;
        public static final int death_0008=0x7f020014;
        public static final int death_0009=0x7f020015;
        public static final int death_0010=0x7f020016;
        public static final int death_0011=0x7f020017;
        public static final int death_0012=0x7f020018;
        public static final int death_0013=0x7f020019;
        public static final int death_0014=0x7f02001a;
        public static final int death_0015=0x7f02001b;
        public static final int death_0016=0x7f02001c;
        public static final int death_0017=0x7f02001d;
        public static final int death_0018=0x7f02001e;
        public static final int death_0019=0x7f02001f;
        public static final int death_0020=0x7f020020;
        public static final int death_0021=0x7f020021;
        public static final int death_0022=0x7f020022;
        public static final int death_0023=0x7f020023;
        public static final int death_0024=0x7f020024;
        public static final int foreground_winter=0x7f020025;
        public static final int icon=0x7f020026;
        public static final int predator_winter_10001=0x7f020027;
        public static final int predator_winter_10002=0x7f020028;
        public static final int predator_winter_10003=0x7f020029;
        public static final int predator_winter_10004=0x7f02002a;
        public static final int predator_winter_10005=0x7f02002b;
        public static final int predator_winter_10006=0x7f02002c;
        public static final int predator_winter_10007=0x7f02002d;
        public static final int predator_winter_10008=0x7f02002e;
        public static final int predator_winter_10009=0x7f02002f;
        public static final int predator_winter_10010=0x7f020030;
        public static final int predator_winter_10011=0x7f020031;
        public static final int predator_winter_10012=0x7f020032;
        public static final int wind=0x7f020033;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int description=0x7f050001;
    }
    public static final class array {
        public static final int list_numberOfBirds=0x7f060000;
        public static final int listValues_numberOfBirds=0x7f060001;
    }
    public static final class xml {
        public static final int flockwallpaper=0x7f040000;
        public static final int settings=0x7f040001;
    }
}
