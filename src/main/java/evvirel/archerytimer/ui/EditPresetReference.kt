package evvirel.archerytimer.ui

import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.domain.presets.Preset
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [ApplySettings.edit], passed on as a callback that takes the preset.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class EditPresetReference(receiver: ApplySettings) :
    FunctionReferenceImpl(1, receiver, ApplySettings::class.java, "edit", "edit(Levvirel/archerytimer/domain/presets/Preset;)V", 0),
    Function1<Preset, Unit> {
    /**
     * The base class keeps the receiver untyped, so it is cast back before the preset is forwarded
     * to edit.
     */
    override fun invoke(preset: Preset) {
        (receiver as ApplySettings).edit(preset)
    }
}
