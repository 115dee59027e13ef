package com.nx.android.feature.builds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.nx.android.R
import com.nx.android.core.ui.theme.NxPalette

@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object `ComposableSingletons$BuildsScreenKt` {
  /**
   * One shared lambda instance, so every use reuses it instead of allocating a new one. The
   * numeric key must stay distinct from the other entries in this object.
   */
  internal val `lambda$739997329`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(739997329, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C165@7981L47,166@8088L10,165@7976L165:BuildsScreen.kt#j0ze5p")
    // The body is skipped only when the flags mark the inputs unchanged (0x10) and the low force
    // bit is clear. In every other case it runs.
    if (composer.shouldExecute((changed and 0x11) != 0x10, changed and 1)) {
      // Trace events are emitted only while a trace is recording. Each start must be matched by
      // the traceEventEnd below.
      if (isTraceInProgress()) {
        traceEventStart(739997329, changed, -1, "com.nx.android.feature.builds.ComposableSingletons\$BuildsScreenKt.lambda$739997329.<anonymous> (BuildsScreen.kt:165)")
      }
      // This is the only label here set bold and in the labelMedium style. The trailing masks
      // differ from the plain labels because of those two arguments.
      Text(stringResource(R.string.builds_profiles_import, composer, 0), null, 0L, null, 0L, null, FontWeight.Bold, null, 0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.getTypography(composer, 6).labelMedium, composer, 1572864, 0, 131006)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Leaves the earlier output of this group in place, so the text and resource lookup are not
      // redone.
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1403277115`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1403277115, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C225@11721L40,225@11716L46:BuildsScreen.kt#j0ze5p")
    // Same skip rule as the first lambda: it runs unless the inputs are unchanged and the call is
    // not forced.
    if (composer.shouldExecute((changed and 0x11) != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1403277115, changed, -1, "com.nx.android.feature.builds.ComposableSingletons\$BuildsScreenKt.lambda$1403277115.<anonymous> (BuildsScreen.kt:225)")
      }
      Text(stringResource(R.string.builds_log_view, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$238559104`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(238559104, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C227@11908L41,227@11903L47:BuildsScreen.kt#j0ze5p")
    if (composer.shouldExecute((changed and 0x11) != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(238559104, changed, -1, "com.nx.android.feature.builds.ComposableSingletons\$BuildsScreenKt.lambda$238559104.<anonymous> (BuildsScreen.kt:227)")
      }
      Text(stringResource(R.string.builds_log_share, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1890306069`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1890306069, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C256@13378L43,256@13373L75:BuildsScreen.kt#j0ze5p")
    if (composer.shouldExecute((changed and 0x11) != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1890306069, changed, -1, "com.nx.android.feature.builds.ComposableSingletons\$BuildsScreenKt.lambda$-1890306069.<anonymous> (BuildsScreen.kt:256)")
      }
      // The danger colour marks this as the destructive choice, next to the plain cancel label.
      // Its mask therefore differs from the other labels.
      Text(stringResource(R.string.builds_cancel_port, composer, 0), null, NxPalette.danger, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$354252329`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(354252329, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C259@13539L38,259@13534L44:BuildsScreen.kt#j0ze5p")
    if (composer.shouldExecute((changed and 0x11) != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(354252329, changed, -1, "com.nx.android.feature.builds.ComposableSingletons\$BuildsScreenKt.lambda$354252329.<anonymous> (BuildsScreen.kt:259)")
      }
      Text(stringResource(R.string.common_cancel, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1334719812`: Function2<Composer, Int, Unit> = composableLambdaInstance(1334719812, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C252@13132L52,252@13127L58:BuildsScreen.kt#j0ze5p")
    // Lambdas without a receiver use the 2-bit check: value 2 means unchanged and not forced.
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1334719812, changed, -1, "com.nx.android.feature.builds.ComposableSingletons\$BuildsScreenKt.lambda$1334719812.<anonymous> (BuildsScreen.kt:252)")
      }
      Text(stringResource(R.string.builds_cancel_confirm_title, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-1837968285`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1837968285, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C253@13211L51,253@13206L57:BuildsScreen.kt#j0ze5p")
    // Same skip rule as the title lambda just above.
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1837968285, changed, -1, "com.nx.android.feature.builds.ComposableSingletons\$BuildsScreenKt.lambda$-1837968285.<anonymous> (BuildsScreen.kt:253)")
      }
      Text(stringResource(R.string.builds_cancel_confirm_text, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>
}
