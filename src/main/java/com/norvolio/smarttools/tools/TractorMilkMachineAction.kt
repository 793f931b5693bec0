package com.norvolio.smarttools.tools

class TractorMilkMachineAction(val activity: TractorMilkActivity) : Function1<Any?, Any?> {
    override fun invoke(machine: Any?): Any? {
        // The cast accepts only a non-null String; anything else throws.
        return TractorMilkActivity.machineChosen(activity, machine as String)
    }
}
