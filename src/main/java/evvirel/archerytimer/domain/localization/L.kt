package evvirel.archerytimer.domain.localization

/** Catalog ids of the texts the screens look up, one spelling each. */
@Suppress("ClassName", "ConstPropertyName")
object L {
    object app {
        const val already_controlled = "APP.already_controlled"
        const val camera_denied = "APP.camera_denied"
        const val competition_mode = "APP.competition_mode"
        const val competition_mode_note = "APP.competition_mode_note"
        const val competition_standby = "APP.competition_standby"
        const val connected_devices = "APP.connected_devices"
        const val connection_lost = "APP.connection_lost"
        const val control_other_device = "APP.control_other_device"
        const val control_other_device_note = "APP.control_other_device_note"
        const val devices = "APP.devices"
        const val disconnect = "APP.disconnect"
        const val disconnect_note = "APP.disconnect_note"
        const val error_device_gone = "APP.error_device_gone"
        const val error_generic = "APP.error_generic"
        const val error_local_network = "APP.error_local_network"
        const val error_no_network = "APP.error_no_network"
        const val error_not_answering = "APP.error_not_answering"
        const val error_wrong_code = "APP.error_wrong_code"
        const val invalid_link = "APP.invalid_link"
        const val invalid_link_note = "APP.invalid_link_note"
        const val language = "APP.language"
        const val name_required = "APP.name_required"
        const val open_remote = "APP.open_remote"
        const val pairing_code_note = "APP.pairing_code_note"
        const val pause = "APP.pause"
        const val random_name = "APP.random_name"
        const val reconnect = "APP.reconnect"
        const val regenerate_code = "APP.regenerate_code"
        const val restart_countdown = "APP.restart_countdown"
        const val restart_delay = "APP.restart_delay"
        const val retype_code = "APP.retype_code"
        const val scan_with_camera = "APP.scan_with_camera"
        const val share_this_timer = "APP.share_this_timer"
        const val share_this_timer_note = "APP.share_this_timer_note"
        const val sound_section = "APP.sound_section"
        const val system_language = "APP.system_language"
        const val this_device = "APP.this_device"
        const val timing_section = "APP.timing_section"
        const val via_network = "APP.via_network"
        const val watch_app_installed = "APP.watch_app_installed"
        const val watch_paired = "APP.watch_paired"
        const val watch_reachable = "APP.watch_reachable"
        const val watch_session_active = "APP.watch_session_active"
    }

    object general {
        const val choose_settings = "GENERAL.choose_settings"
        const val end_salve = "GENERAL.end_salve"
        const val next = "GENERAL.next"
        const val parameters = "GENERAL.parameters"
        const val play = "GENERAL.play"
        const val reset = "GENERAL.reset"
        const val second_first_letter = "GENERAL.second_first_letter"
        const val sounds = "GENERAL.sounds"
        const val sounds_voice = "GENERAL.sounds_voice"
        const val start_timer = "GENERAL.start_timer"
    }

    object action {
        const val close = "ALERT.close"
        const val lets_go = "ALERT.lets_go"
        const val skip = "ALERT.skip"
        const val start_again = "ALERT.start_again"
        const val start_again_auto = "ALERT.start_again_auto"
        const val back = "SIGN.back"
    }
}
