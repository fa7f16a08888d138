// Stand-in for Create's CreateLang: builds text in Create's "create." translation namespace.
package com.simibubi.create.foundation.utility;

import net.createmod.catnip.lang.LangBuilder;

public final class CreateLang {
    private CreateLang() {}

    public static LangBuilder builder() { return new LangBuilder("create"); }

    public static LangBuilder translate(String key, Object... args) { return builder().translate(key, args); }

    public static LangBuilder number(double value) { return builder().text(LangBuilder.format(value)); }
}
