/*
 * Resolves the catalog's dotted message IDs to the Compose Multiplatform string resources
 * generated under Res, and lists the language codes the catalog is translated into. The object
 * holds only read-only values built once when it is first used, so it has no shared mutable state
 * and needs no order of calls. Callers look up a single string by ID through ids and a plural
 * string through plurals. The codes in languages use the same spelling that LanguageMatch.match
 * returns, such as pt-BR and zh-Hans, so that list can serve as its collection of available
 * languages.
 */
package evvirel.archerytimer.ui.localization

import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.alert_close
import evvirel.archerytimer.ui.resources.alert_launch_sound
import evvirel.archerytimer.ui.resources.alert_lets_go
import evvirel.archerytimer.ui.resources.alert_skip
import evvirel.archerytimer.ui.resources.alert_start
import evvirel.archerytimer.ui.resources.alert_start_again
import evvirel.archerytimer.ui.resources.alert_start_again_auto
import evvirel.archerytimer.ui.resources.alert_start_again_in
import evvirel.archerytimer.ui.resources.app_already_controlled
import evvirel.archerytimer.ui.resources.app_arena_note
import evvirel.archerytimer.ui.resources.app_arrows
import evvirel.archerytimer.ui.resources.app_arrows_note
import evvirel.archerytimer.ui.resources.app_camera_denied
import evvirel.archerytimer.ui.resources.app_evvirel_pitch
import evvirel.archerytimer.ui.resources.app_evvirel_reviews
import evvirel.archerytimer.ui.resources.app_competition_finished
import evvirel.archerytimer.ui.resources.app_competition_mode
import evvirel.archerytimer.ui.resources.app_competition_mode_note
import evvirel.archerytimer.ui.resources.app_competition_ready
import evvirel.archerytimer.ui.resources.app_competition_standby
import evvirel.archerytimer.ui.resources.app_connected_devices
import evvirel.archerytimer.ui.resources.app_connection_lost
import evvirel.archerytimer.ui.resources.app_control_other_device
import evvirel.archerytimer.ui.resources.app_control_other_device_note
import evvirel.archerytimer.ui.resources.app_device_side
import evvirel.archerytimer.ui.resources.app_devices
import evvirel.archerytimer.ui.resources.app_disconnect
import evvirel.archerytimer.ui.resources.app_disconnect_note
import evvirel.archerytimer.ui.resources.app_download
import evvirel.archerytimer.ui.resources.app_enter_code
import evvirel.archerytimer.ui.resources.app_error_device_gone
import evvirel.archerytimer.ui.resources.app_error_generic
import evvirel.archerytimer.ui.resources.app_error_local_network
import evvirel.archerytimer.ui.resources.app_error_no_network
import evvirel.archerytimer.ui.resources.app_error_not_answering
import evvirel.archerytimer.ui.resources.app_error_wrong_code
import evvirel.archerytimer.ui.resources.app_indoor_individual
import evvirel.archerytimer.ui.resources.app_invalid_link
import evvirel.archerytimer.ui.resources.app_invalid_link_note
import evvirel.archerytimer.ui.resources.app_language
import evvirel.archerytimer.ui.resources.app_later
import evvirel.archerytimer.ui.resources.app_leave_competition
import evvirel.archerytimer.ui.resources.app_line_group
import evvirel.archerytimer.ui.resources.app_line_none
import evvirel.archerytimer.ui.resources.app_name_required
import evvirel.archerytimer.ui.resources.app_no_timers_found
import evvirel.archerytimer.ui.resources.app_open_remote
import evvirel.archerytimer.ui.resources.app_open_settings
import evvirel.archerytimer.ui.resources.app_out_of_sync
import evvirel.archerytimer.ui.resources.app_pairing_code_note
import evvirel.archerytimer.ui.resources.app_pause
import evvirel.archerytimer.ui.resources.app_random_name
import evvirel.archerytimer.ui.resources.app_rate_app
import evvirel.archerytimer.ui.resources.app_rate_app_note
import evvirel.archerytimer.ui.resources.app_rate_now
import evvirel.archerytimer.ui.resources.app_rate_title
import evvirel.archerytimer.ui.resources.app_reconnect
import evvirel.archerytimer.ui.resources.app_regenerate_code
import evvirel.archerytimer.ui.resources.app_remote_control
import evvirel.archerytimer.ui.resources.app_rest
import evvirel.archerytimer.ui.resources.app_restart_countdown
import evvirel.archerytimer.ui.resources.app_restart_delay
import evvirel.archerytimer.ui.resources.app_retype_code
import evvirel.archerytimer.ui.resources.app_scan_hint
import evvirel.archerytimer.ui.resources.app_scan_qr_code
import evvirel.archerytimer.ui.resources.app_scan_with_camera
import evvirel.archerytimer.ui.resources.app_search_devices
import evvirel.archerytimer.ui.resources.app_searching
import evvirel.archerytimer.ui.resources.app_share_this_timer
import evvirel.archerytimer.ui.resources.app_share_this_timer_note
import evvirel.archerytimer.ui.resources.app_sound_section
import evvirel.archerytimer.ui.resources.app_starting_side
import evvirel.archerytimer.ui.resources.app_system_language
import evvirel.archerytimer.ui.resources.app_this_device
import evvirel.archerytimer.ui.resources.app_timing_section
import evvirel.archerytimer.ui.resources.app_via_network
import evvirel.archerytimer.ui.resources.app_via_paired_phone
import evvirel.archerytimer.ui.resources.app_watch_always_on
import evvirel.archerytimer.ui.resources.app_watch_app_installed
import evvirel.archerytimer.ui.resources.app_watch_code_note
import evvirel.archerytimer.ui.resources.app_watch_link
import evvirel.archerytimer.ui.resources.app_watch_paired
import evvirel.archerytimer.ui.resources.app_watch_reachable
import evvirel.archerytimer.ui.resources.app_watch_session_active
import evvirel.archerytimer.ui.resources.coach_individual
import evvirel.archerytimer.ui.resources.coach_mixt
import evvirel.archerytimer.ui.resources.coach_team
import evvirel.archerytimer.ui.resources.counted_alternate_shoot
import evvirel.archerytimer.ui.resources.counted_indoor_shoot_2
import evvirel.archerytimer.ui.resources.counted_outdoor_shoot_2
import evvirel.archerytimer.ui.resources.general_choose_settings
import evvirel.archerytimer.ui.resources.general_chronometer
import evvirel.archerytimer.ui.resources.general_click_to_start
import evvirel.archerytimer.ui.resources.general_customized
import evvirel.archerytimer.ui.resources.general_define_parameters
import evvirel.archerytimer.ui.resources.general_end_salve
import evvirel.archerytimer.ui.resources.general_hold_time
import evvirel.archerytimer.ui.resources.general_hold_time_pyramid
import evvirel.archerytimer.ui.resources.general_improve_strength
import evvirel.archerytimer.ui.resources.general_modify_values
import evvirel.archerytimer.ui.resources.general_next
import evvirel.archerytimer.ui.resources.general_parameters
import evvirel.archerytimer.ui.resources.general_play
import evvirel.archerytimer.ui.resources.general_repetitions
import evvirel.archerytimer.ui.resources.general_reset
import evvirel.archerytimer.ui.resources.general_restart
import evvirel.archerytimer.ui.resources.general_second_first_letter
import evvirel.archerytimer.ui.resources.general_sounds
import evvirel.archerytimer.ui.resources.general_sounds_voice
import evvirel.archerytimer.ui.resources.general_start_timer
import evvirel.archerytimer.ui.resources.general_valid_parameters
import evvirel.archerytimer.ui.resources.match_match
import evvirel.archerytimer.ui.resources.menu_delay_between
import evvirel.archerytimer.ui.resources.menu_level
import evvirel.archerytimer.ui.resources.menu_limit_time
import evvirel.archerytimer.ui.resources.menu_prep
import evvirel.archerytimer.ui.resources.menu_shoot
import evvirel.archerytimer.ui.resources.menu_start_time
import evvirel.archerytimer.ui.resources.sign_back
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource

/**
 * Maps the catalog's message IDs to their string resources, together with the languages
 * the catalog is available in.
 */
object CatalogStrings {
    /**
     * The code of the language the catalog's text is first written in, kept as a compile-time
     * constant. It also appears in languages, so a language matcher given that list can settle on
     * it like any other translation. Being const, its value is copied into each place that reads
     * it, so code that reads it only sees a change once it is rebuilt.
     */
    const val sourceLanguage = "en"

    /**
     * BCP-47 tags, one per translation, which LanguageMatch.locale turns into a Locale through
     * Locale.forLanguageTag. Membership tests on this list compare strings exactly, so the mixed
     * case of pt-BR and zh-Hans must stay as LanguageMatch.match writes it. Traced through match:
     * a de-CH request lowercases to de, which is listed, so de is returned. A pt-PT request falls
     * back to pt, which is listed. A zh-TW request yields null and moves on to the next requested
     * locale. An in request maps to id, which is listed, while iw and ji map to he and yi, which
     * are absent here and so match nothing.
     */
    val languages: List<String> = listOf(
        "ar", "cs", "da", "de", "el", "en", "es", "et", "fr", "hi", "id", "it", "ja", "ko", "nb", "nl", "pl", "pt", "pt-BR", "ru", "sv", "th", "tr", "uk", "vi", "zh-Hans",
    )

    /**
     * Each key is an upper-case section name, a dot and a snake_case key. Its value is the
     * generated Res.string accessor named by lower-casing the section and turning the dot into an
     * underscore, so "APP.rate_now" gives app_rate_now and "COACH.mixt" gives coach_mixt. Adding a
     * message takes three steps: add the string resource, import its accessor above, and add a
     * pair here. get on an ID that is not listed returns null. If a key were written twice, mapOf
     * would silently keep the later pair, because it holds one value per key. mapOf keeps
     * insertion order, so iterating follows the alphabetical order written here.
     */
    val ids: Map<String, StringResource> = mapOf(
        "ALERT.close" to Res.string.alert_close,
        "ALERT.launch_sound" to Res.string.alert_launch_sound,
        "ALERT.lets_go" to Res.string.alert_lets_go,
        "ALERT.skip" to Res.string.alert_skip,
        "ALERT.start" to Res.string.alert_start,
        "ALERT.start_again" to Res.string.alert_start_again,
        "ALERT.start_again_auto" to Res.string.alert_start_again_auto,
        "ALERT.start_again_in" to Res.string.alert_start_again_in,
        "APP.already_controlled" to Res.string.app_already_controlled,
        "APP.arena_note" to Res.string.app_arena_note,
        "APP.arrows" to Res.string.app_arrows,
        "APP.arrows_note" to Res.string.app_arrows_note,
        "APP.camera_denied" to Res.string.app_camera_denied,
        "APP.evvirel_pitch" to Res.string.app_evvirel_pitch,
        "APP.evvirel_reviews" to Res.string.app_evvirel_reviews,
        "APP.competition_finished" to Res.string.app_competition_finished,
        "APP.competition_mode" to Res.string.app_competition_mode,
        "APP.competition_mode_note" to Res.string.app_competition_mode_note,
        "APP.competition_ready" to Res.string.app_competition_ready,
        "APP.competition_standby" to Res.string.app_competition_standby,
        "APP.connected_devices" to Res.string.app_connected_devices,
        "APP.connection_lost" to Res.string.app_connection_lost,
        "APP.control_other_device" to Res.string.app_control_other_device,
        "APP.control_other_device_note" to Res.string.app_control_other_device_note,
        "APP.device_side" to Res.string.app_device_side,
        "APP.devices" to Res.string.app_devices,
        "APP.disconnect" to Res.string.app_disconnect,
        "APP.disconnect_note" to Res.string.app_disconnect_note,
        "APP.download" to Res.string.app_download,
        "APP.enter_code" to Res.string.app_enter_code,
        "APP.error_device_gone" to Res.string.app_error_device_gone,
        "APP.error_generic" to Res.string.app_error_generic,
        "APP.error_local_network" to Res.string.app_error_local_network,
        "APP.error_no_network" to Res.string.app_error_no_network,
        "APP.error_not_answering" to Res.string.app_error_not_answering,
        "APP.error_wrong_code" to Res.string.app_error_wrong_code,
        "APP.indoor_individual" to Res.string.app_indoor_individual,
        "APP.invalid_link" to Res.string.app_invalid_link,
        "APP.invalid_link_note" to Res.string.app_invalid_link_note,
        "APP.language" to Res.string.app_language,
        "APP.later" to Res.string.app_later,
        "APP.leave_competition" to Res.string.app_leave_competition,
        "APP.line_group" to Res.string.app_line_group,
        "APP.line_none" to Res.string.app_line_none,
        "APP.name_required" to Res.string.app_name_required,
        "APP.no_timers_found" to Res.string.app_no_timers_found,
        "APP.open_remote" to Res.string.app_open_remote,
        "APP.open_settings" to Res.string.app_open_settings,
        "APP.out_of_sync" to Res.string.app_out_of_sync,
        "APP.pairing_code_note" to Res.string.app_pairing_code_note,
        "APP.pause" to Res.string.app_pause,
        "APP.random_name" to Res.string.app_random_name,
        "APP.rate_app" to Res.string.app_rate_app,
        "APP.rate_app_note" to Res.string.app_rate_app_note,
        "APP.rate_now" to Res.string.app_rate_now,
        "APP.rate_title" to Res.string.app_rate_title,
        "APP.reconnect" to Res.string.app_reconnect,
        "APP.regenerate_code" to Res.string.app_regenerate_code,
        "APP.remote_control" to Res.string.app_remote_control,
        "APP.rest" to Res.string.app_rest,
        "APP.restart_countdown" to Res.string.app_restart_countdown,
        "APP.restart_delay" to Res.string.app_restart_delay,
        "APP.retype_code" to Res.string.app_retype_code,
        "APP.scan_hint" to Res.string.app_scan_hint,
        "APP.scan_qr_code" to Res.string.app_scan_qr_code,
        "APP.scan_with_camera" to Res.string.app_scan_with_camera,
        "APP.search_devices" to Res.string.app_search_devices,
        "APP.searching" to Res.string.app_searching,
        "APP.share_this_timer" to Res.string.app_share_this_timer,
        "APP.share_this_timer_note" to Res.string.app_share_this_timer_note,
        "APP.sound_section" to Res.string.app_sound_section,
        "APP.starting_side" to Res.string.app_starting_side,
        "APP.system_language" to Res.string.app_system_language,
        "APP.this_device" to Res.string.app_this_device,
        "APP.timing_section" to Res.string.app_timing_section,
        "APP.via_network" to Res.string.app_via_network,
        "APP.via_paired_phone" to Res.string.app_via_paired_phone,
        "APP.watch_always_on" to Res.string.app_watch_always_on,
        "APP.watch_app_installed" to Res.string.app_watch_app_installed,
        "APP.watch_code_note" to Res.string.app_watch_code_note,
        "APP.watch_link" to Res.string.app_watch_link,
        "APP.watch_paired" to Res.string.app_watch_paired,
        "APP.watch_reachable" to Res.string.app_watch_reachable,
        "APP.watch_session_active" to Res.string.app_watch_session_active,
        "COACH.individual" to Res.string.coach_individual,
        "COACH.mixt" to Res.string.coach_mixt,
        "COACH.team" to Res.string.coach_team,
        "COUNTED.alternate_shoot" to Res.string.counted_alternate_shoot,
        "COUNTED.indoor_shoot_2" to Res.string.counted_indoor_shoot_2,
        "COUNTED.outdoor_shoot_2" to Res.string.counted_outdoor_shoot_2,
        "GENERAL.choose_settings" to Res.string.general_choose_settings,
        "GENERAL.chronometer" to Res.string.general_chronometer,
        "GENERAL.click_to_start" to Res.string.general_click_to_start,
        "GENERAL.customized" to Res.string.general_customized,
        "GENERAL.define_parameters" to Res.string.general_define_parameters,
        "GENERAL.end_salve" to Res.string.general_end_salve,
        "GENERAL.hold_time" to Res.string.general_hold_time,
        "GENERAL.hold_time_pyramid" to Res.string.general_hold_time_pyramid,
        "GENERAL.improve_strength" to Res.string.general_improve_strength,
        "GENERAL.modify_values" to Res.string.general_modify_values,
        "GENERAL.next" to Res.string.general_next,
        "GENERAL.parameters" to Res.string.general_parameters,
        "GENERAL.play" to Res.string.general_play,
        "GENERAL.repetitions" to Res.string.general_repetitions,
        "GENERAL.reset" to Res.string.general_reset,
        "GENERAL.restart" to Res.string.general_restart,
        "GENERAL.second_first_letter" to Res.string.general_second_first_letter,
        "GENERAL.sounds" to Res.string.general_sounds,
        "GENERAL.sounds_voice" to Res.string.general_sounds_voice,
        "GENERAL.start_timer" to Res.string.general_start_timer,
        "GENERAL.valid_parameters" to Res.string.general_valid_parameters,
        "MATCH.match" to Res.string.match_match,
        "MENU.delay_between" to Res.string.menu_delay_between,
        "MENU.level" to Res.string.menu_level,
        "MENU.limit_time" to Res.string.menu_limit_time,
        "MENU.prep" to Res.string.menu_prep,
        "MENU.shoot" to Res.string.menu_shoot,
        "MENU.start_time" to Res.string.menu_start_time,
        "SIGN.back" to Res.string.sign_back,
    )

    /**
     * Plural messages keyed by message ID, in the same way as ids, but mapping to
     * PluralStringResource, which picks its text from a quantity. mapOf called with no pairs
     * returns an empty map, so every plural lookup here currently returns null. Any new entry
     * needs its plural resource and an import, just as ids entries do.
     */
    val plurals: Map<String, PluralStringResource> = mapOf(

    )
}
