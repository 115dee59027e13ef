package com.nx.android.feature.updates;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.nx.android.R;
import com.nx.android.core.ui.theme.NxPalette;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class ComposableSingletons$UpdateUiKt {

    public static final ComposableSingletons$UpdateUiKt INSTANCE = new ComposableSingletons$UpdateUiKt();

    // Content of the "later" text button.
    private static Function3<RowScope, Composer, Integer, Unit> laterButtonContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-1317635465, false, new Function3() {
        // The TextButton receiver must be non-null; a null receiver throws before anything is
        // composed.
        public final void invoke(RowScope textButtonScope, Composer composer, int changed) {
            Intrinsics.checkNotNullParameter(textButtonScope, "$this$TextButton");
            ComposerKt.sourceInformation(composer, "C113@4306L37,113@4301L43:UpdateUi.kt#tancxw");
            // The body runs unless (changed & 0x11) is exactly 16; bit 0 of changed also goes to
            // shouldExecute. For example, 0x10 may skip to the group end, while 0x11 or 0x00 runs.
            if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    // Trace start and end are both guarded by isTraceInProgress and use the same
                    // key as the lambda, so they stay paired.
                    ComposerKt.traceEventStart(-1317635465, changed, -1,
                            "com.nx.android.feature.updates.ComposableSingletons$UpdateUiKt.lambda$-1317635465.<anonymous> (UpdateUi.kt:113)");
                }
                TextKt.Text_Nvy7gAk(StringResources_androidKt.stringResource(R.string.update_later, composer, 0), null, 0L,
                        null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                composer.skipToGroupEnd();
            }
        }

        // The generic invoke unboxes changed, delegates to the typed overload and always returns
        // Unit.
        @Override
        public Object invoke(Object scope, Object composer, Object changed) {
            invoke((RowScope) scope, (Composer) composer, ((Number) changed).intValue());
            return Unit.INSTANCE;
        }
    });

    // Content of the "download" text button.
    private static Function3<RowScope, Composer, Integer, Unit> downloadButtonContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-984992327, false, new Function3() {
        public final void invoke(RowScope textButtonScope, Composer composer, int changed) {
            Intrinsics.checkNotNullParameter(textButtonScope, "$this$TextButton");
            ComposerKt.sourceInformation(composer, "C109@4119L40,109@4114L74:UpdateUi.kt#tancxw");
            if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-984992327, changed, -1,
                            "com.nx.android.feature.updates.ComposableSingletons$UpdateUiKt.lambda$-984992327.<anonymous> (UpdateUi.kt:109)");
                }
                // This is the same Text call as the later button, except the colour is taken from
                // NxPalette.
                TextKt.Text_Nvy7gAk(StringResources_androidKt.stringResource(R.string.update_download, composer, 0), null,
                        NxPalette.INSTANCE.getBuilding_0d7_KjU(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                        0, 0, null, null, composer, 0, 0, 262138);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                composer.skipToGroupEnd();
            }
        }

        @Override
        public Object invoke(Object scope, Object composer, Object changed) {
            invoke((RowScope) scope, (Composer) composer, ((Number) changed).intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * The getter name carries the lambda key -1317635465.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1317635465$app() {
        return laterButtonContent;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_984992327$app() {
        return downloadButtonContent;
    }
}
