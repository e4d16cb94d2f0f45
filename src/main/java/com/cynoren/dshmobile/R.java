package com.cynoren.dshmobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background=0x7f050035;

        public static int window_background=0x7f05005c;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground=0x7f07005f;

        public static int ic_notification_whale=0x7f070060;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0c0000;

        public static int ic_launcher_round=0x7f0c0001;
    }

    public static final class plurals {
        private plurals() {}

        public static int chat_changed_files=0x7f0d0000;

        public static int chat_jump_latest_new=0x7f0d0001;

        public static int chat_stats_turn_count=0x7f0d0002;

        public static int trajectory_step_count=0x7f0d0003;

        public static int ux_a_days=0x7f0d0004;

        public static int ux_a_hours=0x7f0d0005;

        public static int ux_a_minutes=0x7f0d0006;

        public static int ux_a_records=0x7f0d0007;

        public static int ux_a_seconds=0x7f0d0008;

        public static int ux_b_countdown_seconds=0x7f0d0009;
    }

    public static final class string {
        private string() {}

        public static int alpha2_external=0x7f0f001b;

        public static int alpha2_migration=0x7f0f001c;

        public static int alpha2_original=0x7f0f001d;

        public static int alpha2_translate=0x7f0f001e;

        public static int app_long_name=0x7f0f0020;

        public static int app_name=0x7f0f0021;

        public static int approval_allow_once=0x7f0f0023;

        public static int approval_reason=0x7f0f0024;

        public static int approval_reject=0x7f0f0025;

        public static int approval_title=0x7f0f0026;

        public static int archive_activity_job=0x7f0f0027;

        public static int archive_activity_schedule=0x7f0f0028;

        public static int archive_activity_subagent=0x7f0f0029;

        public static int archive_activity_turn=0x7f0f002a;

        public static int archive_busy_body=0x7f0f002b;

        public static int archive_busy_confirm=0x7f0f002c;

        public static int archive_busy_title=0x7f0f002d;

        public static int archived_count=0x7f0f002e;

        public static int archived_empty=0x7f0f002f;

        public static int archived_restore=0x7f0f0030;

        public static int archived_title=0x7f0f0031;

        public static int chat_attachment_still_uploading=0x7f0f0039;

        public static int chat_attachment_upload_failed=0x7f0f003a;

        public static int chat_attachment_uploading=0x7f0f003b;

        public static int chat_branch_message=0x7f0f003c;

        public static int chat_commands_empty=0x7f0f003d;

        public static int chat_commands_unavailable=0x7f0f003e;

        public static int chat_compaction=0x7f0f003f;

        public static int chat_compaction_summary=0x7f0f0040;

        public static int chat_composer_attach=0x7f0f0041;

        public static int chat_composer_attach_file=0x7f0f0042;

        public static int chat_composer_commands=0x7f0f0043;

        public static int chat_composer_hint=0x7f0f0044;

        public static int chat_composer_mode=0x7f0f0045;

        public static int chat_composer_mode_queue_hint=0x7f0f0046;

        public static int chat_composer_mode_steer_hint=0x7f0f0047;

        public static int chat_composer_queue=0x7f0f0048;

        public static int chat_composer_remove_file=0x7f0f0049;

        public static int chat_composer_remove_image=0x7f0f004a;

        public static int chat_composer_send=0x7f0f004b;

        public static int chat_composer_steer=0x7f0f004c;

        public static int chat_composer_steer_idle=0x7f0f004d;

        public static int chat_composer_stop=0x7f0f004e;

        public static int chat_context_messages=0x7f0f004f;

        public static int chat_context_system=0x7f0f0050;

        public static int chat_context_title=0x7f0f0051;

        public static int chat_context_tools=0x7f0f0052;

        public static int chat_context_used=0x7f0f0053;

        public static int chat_copy_message=0x7f0f0054;

        public static int chat_details_empty=0x7f0f0055;

        public static int chat_details_title=0x7f0f0056;

        public static int chat_empty_hint=0x7f0f0057;

        public static int chat_empty_title=0x7f0f0058;

        public static int chat_error_turn=0x7f0f0059;

        public static int chat_export=0x7f0f005a;

        public static int chat_export_descendants=0x7f0f005b;

        public static int chat_export_failed=0x7f0f005c;

        public static int chat_export_saved=0x7f0f005d;

        public static int chat_feedback_down=0x7f0f005e;

        public static int chat_feedback_up=0x7f0f005f;

        public static int chat_history_empty=0x7f0f0060;

        public static int chat_history_image=0x7f0f0061;

        public static int chat_history_no_match=0x7f0f0062;

        public static int chat_history_title=0x7f0f0063;

        public static int chat_image_failed=0x7f0f0064;

        public static int chat_image_open=0x7f0f0065;

        public static int chat_input_placeholder=0x7f0f0066;

        public static int chat_jump_latest=0x7f0f0067;

        public static int chat_load_older=0x7f0f0068;

        public static int chat_load_older_retry=0x7f0f0069;

        public static int chat_loading_older=0x7f0f006a;

        public static int chat_max_tokens=0x7f0f006b;

        public static int chat_model_label=0x7f0f006c;

        public static int chat_more_files=0x7f0f006d;

        public static int chat_open_in_host=0x7f0f006e;

        public static int chat_output_placeholder=0x7f0f006f;

        public static int chat_produced_files=0x7f0f0070;

        public static int chat_queue_edit=0x7f0f0071;

        public static int chat_queue_empty=0x7f0f0072;

        public static int chat_queue_placement_context=0x7f0f0073;

        public static int chat_queue_placement_queued=0x7f0f0074;

        public static int chat_queue_placement_steering=0x7f0f0075;

        public static int chat_queue_remove=0x7f0f0076;

        public static int chat_queue_steer=0x7f0f0077;

        public static int chat_queue_title=0x7f0f0078;

        public static int chat_retry_scheduled=0x7f0f0079;

        public static int chat_retrying=0x7f0f007a;

        public static int chat_stats_cache=0x7f0f007b;

        public static int chat_stats_line=0x7f0f007c;

        public static int chat_stats_speed=0x7f0f007d;

        public static int chat_stats_timing=0x7f0f007e;

        public static int chat_stats_tokens=0x7f0f007f;

        public static int chat_stats_turns=0x7f0f0080;

        public static int chat_status_idle=0x7f0f0081;

        public static int chat_status_running=0x7f0f0082;

        public static int chat_stopped=0x7f0f0083;

        public static int chat_stopped_aborted=0x7f0f0084;

        public static int chat_suggest_changes=0x7f0f0085;

        public static int chat_suggest_overview=0x7f0f0086;

        public static int chat_suggest_tests=0x7f0f0087;

        public static int chat_tab=0x7f0f0088;

        public static int chat_thinking=0x7f0f0089;

        public static int chat_thought_process=0x7f0f008a;

        public static int chat_todo_progress=0x7f0f008b;

        public static int chat_todo_title=0x7f0f008c;

        public static int chat_tool_group_count=0x7f0f008d;

        public static int chat_tool_group_failed=0x7f0f008e;

        public static int chatlist_archived=0x7f0f008f;

        public static int chatlist_empty=0x7f0f0090;

        public static int chatlist_empty_hint=0x7f0f0091;

        public static int chatlist_filter_all=0x7f0f0092;

        public static int chatlist_group_by_workspace=0x7f0f0093;

        public static int chatlist_home_directory=0x7f0f0094;

        public static int chatlist_needs_action=0x7f0f0095;

        public static int chatlist_new_session=0x7f0f0096;

        public static int chatlist_new_session_in=0x7f0f0097;

        public static int chatlist_new_workspace=0x7f0f0098;

        public static int chatlist_no_workspaces=0x7f0f0099;

        public static int chatlist_open=0x7f0f009a;

        public static int chatlist_pinned=0x7f0f009b;

        public static int chatlist_search_content_off=0x7f0f009c;

        public static int chatlist_search_empty=0x7f0f009d;

        public static int chatlist_search_hint=0x7f0f009e;

        public static int chatlist_search_refine=0x7f0f009f;

        public static int chatlist_session_archive=0x7f0f00a0;

        public static int chatlist_session_copy_id=0x7f0f00a1;

        public static int chatlist_session_fork=0x7f0f00a2;

        public static int chatlist_session_pin=0x7f0f00a3;

        public static int chatlist_session_rename=0x7f0f00a4;

        public static int chatlist_session_unpin=0x7f0f00a5;

        public static int chatlist_sessions=0x7f0f00a6;

        public static int chatlist_sort_manual=0x7f0f00a7;

        public static int chatlist_sort_title=0x7f0f00a8;

        public static int chatlist_sort_updated=0x7f0f00a9;

        public static int chatlist_subagents=0x7f0f00aa;

        public static int chatlist_title=0x7f0f00ab;

        public static int chatlist_workspace_delete=0x7f0f00ac;

        public static int chatlist_workspace_delete_confirm=0x7f0f00ad;

        public static int chatlist_workspace_name=0x7f0f00ae;

        public static int chatlist_workspace_new_session=0x7f0f00af;

        public static int chatlist_workspace_path=0x7f0f00b0;

        public static int chatlist_workspace_rename=0x7f0f00b1;

        public static int chatlist_workspaces=0x7f0f00b2;

        public static int command_popup_no_matches=0x7f0f00b5;

        public static int common_archive=0x7f0f00b6;

        public static int common_back=0x7f0f00b7;

        public static int common_cancel=0x7f0f00b8;

        public static int common_close=0x7f0f00b9;

        public static int common_connected=0x7f0f00ba;

        public static int common_copied=0x7f0f00bb;

        public static int common_copy=0x7f0f00bc;

        public static int common_delete=0x7f0f00bd;

        public static int common_discard=0x7f0f00be;

        public static int common_done=0x7f0f00bf;

        public static int common_error=0x7f0f00c0;

        public static int common_loading=0x7f0f00c1;

        public static int common_no=0x7f0f00c2;

        public static int common_none=0x7f0f00c3;

        public static int common_offline=0x7f0f00c4;

        public static int common_ok=0x7f0f00c5;

        public static int common_reconnecting=0x7f0f00c6;

        public static int common_remove=0x7f0f00c7;

        public static int common_rename=0x7f0f00c8;

        public static int common_retry=0x7f0f00c9;

        public static int common_save=0x7f0f00ca;

        public static int common_search=0x7f0f00cb;

        public static int common_unavailable=0x7f0f00cc;

        public static int common_yes=0x7f0f00cd;

        public static int connect_auto_lan=0x7f0f00ce;

        public static int connect_auto_last=0x7f0f00cf;

        public static int connect_auto_loopback=0x7f0f00d0;

        public static int connect_auto_relay=0x7f0f00d1;

        public static int connect_auto_start_loopback=0x7f0f00d2;

        public static int connect_auto_start_loopback_hint=0x7f0f00d3;

        public static int connect_auto_title=0x7f0f00d4;

        public static int connect_button=0x7f0f00d5;

        public static int connect_cancel=0x7f0f00d6;

        public static int connect_checking=0x7f0f00d7;

        public static int connect_disconnect=0x7f0f00d8;

        public static int connect_discovered=0x7f0f00d9;

        public static int connect_discovered_hint=0x7f0f00da;

        public static int connect_fail_certificate=0x7f0f00db;

        public static int connect_fail_certificate_title=0x7f0f00dc;

        public static int connect_fail_dns=0x7f0f00dd;

        public static int connect_fail_fence_title=0x7f0f00de;

        public static int connect_fail_invalid=0x7f0f00df;

        public static int connect_fail_not_harness=0x7f0f00e0;

        public static int connect_fail_other=0x7f0f00e1;

        public static int connect_fail_pairing=0x7f0f00e2;

        public static int connect_fail_pairing_title=0x7f0f00e3;

        public static int connect_fail_refused=0x7f0f00e4;

        public static int connect_fail_relay_session=0x7f0f00e5;

        public static int connect_fail_relay_session_title=0x7f0f00e6;

        public static int connect_fail_streams=0x7f0f00e7;

        public static int connect_fail_subnet=0x7f0f00e8;

        public static int connect_fail_timeout=0x7f0f00e9;

        public static int connect_fail_tls=0x7f0f00ea;

        public static int connect_fail_unauthenticated=0x7f0f00eb;

        public static int connect_failed=0x7f0f00ec;

        public static int connect_failed_fence=0x7f0f00ed;

        public static int connect_found_untrusted=0x7f0f00ee;

        public static int connect_found_untrusted_hint=0x7f0f00ef;

        public static int connect_harness_home=0x7f0f00f0;

        public static int connect_harness_version_only=0x7f0f00f1;

        public static int connect_host_hint=0x7f0f00f2;

        public static int connect_host_label=0x7f0f00f3;

        public static int connect_loopback_down=0x7f0f00f4;

        public static int connect_loopback_down_hint=0x7f0f00f5;

        public static int connect_loopback_dsh_missing=0x7f0f00f6;

        public static int connect_loopback_exited=0x7f0f00f7;

        public static int connect_loopback_external_apps=0x7f0f00f8;

        public static int connect_loopback_foreign=0x7f0f00f9;

        public static int connect_loopback_needs_sign_in=0x7f0f00fa;

        public static int connect_loopback_needs_sign_in_hint=0x7f0f00fb;

        public static int connect_loopback_node_missing=0x7f0f00fc;

        public static int connect_loopback_open_termux=0x7f0f00fd;

        public static int connect_loopback_permission_denied=0x7f0f00fe;

        public static int connect_loopback_ready=0x7f0f00ff;

        public static int connect_loopback_ready_timeout=0x7f0f0100;

        public static int connect_loopback_sign_in_failed=0x7f0f0101;

        public static int connect_loopback_start=0x7f0f0102;

        public static int connect_loopback_started=0x7f0f0103;

        public static int connect_loopback_started_no_token=0x7f0f0104;

        public static int connect_loopback_starting=0x7f0f0105;

        public static int connect_loopback_stop=0x7f0f0106;

        public static int connect_loopback_stopping=0x7f0f0107;

        public static int connect_loopback_termux_missing=0x7f0f0108;

        public static int connect_loopback_termux_unavailable=0x7f0f0109;

        public static int connect_loopback_title=0x7f0f010a;

        public static int connect_manual_paste_hint=0x7f0f010b;

        public static int connect_manual_title=0x7f0f010c;

        public static int connect_mode_lan=0x7f0f010d;

        public static int connect_mode_lan_hint=0x7f0f010e;

        public static int connect_mode_loopback=0x7f0f010f;

        public static int connect_mode_loopback_hint=0x7f0f0110;

        public static int connect_mode_relay=0x7f0f0111;

        public static int connect_mode_relay_hint=0x7f0f0112;

        public static int connect_mode_title=0x7f0f0113;

        public static int connect_never=0x7f0f0114;

        public static int connect_pair_again=0x7f0f0115;

        public static int connect_paste=0x7f0f0116;

        public static int connect_port_hint=0x7f0f0117;

        public static int connect_port_label=0x7f0f0118;

        public static int connect_protocol_baseline=0x7f0f0119;

        public static int connect_reachable=0x7f0f011a;

        public static int connect_relay_banner=0x7f0f011b;

        public static int connect_relay_discovered=0x7f0f011c;

        public static int connect_relay_discovered_hint=0x7f0f011d;

        public static int connect_relay_encrypted=0x7f0f011e;

        public static int connect_relay_pair_action=0x7f0f011f;

        public static int connect_relay_pair_another=0x7f0f0120;

        public static int connect_relay_pair_hint=0x7f0f0121;

        public static int connect_relay_pair_this=0x7f0f0122;

        public static int connect_relay_pair_title=0x7f0f0123;

        public static int connect_relay_plaintext=0x7f0f0124;

        public static int connect_relay_refused=0x7f0f0125;

        public static int connect_relay_refused_hint=0x7f0f0126;

        public static int connect_relay_remembered=0x7f0f0127;

        public static int connect_relay_remembered_empty=0x7f0f0128;

        public static int connect_relay_scan=0x7f0f0129;

        public static int connect_relay_unpaired=0x7f0f012a;

        public static int connect_remembered=0x7f0f012b;

        public static int connect_remembered_empty=0x7f0f012c;

        public static int connect_same_device=0x7f0f012d;

        public static int connect_scan=0x7f0f012e;

        public static int connect_scan_progress=0x7f0f012f;

        public static int connect_scanning=0x7f0f0130;

        public static int connect_security_banner=0x7f0f0131;

        public static int connect_sessions_short=0x7f0f0132;

        public static int connect_sign_in=0x7f0f0133;

        public static int connect_sign_in_body=0x7f0f0134;

        public static int connect_sign_in_label=0x7f0f0135;

        public static int connect_sign_in_no_host=0x7f0f0136;

        public static int connect_sign_in_refused=0x7f0f0137;

        public static int connect_sign_in_title=0x7f0f0138;

        public static int connect_sign_in_unreachable=0x7f0f0139;

        public static int connect_stage_connected=0x7f0f013a;

        public static int connect_stage_reaching=0x7f0f013b;

        public static int connect_stage_streams=0x7f0f013c;

        public static int connect_stage_validating=0x7f0f013d;

        public static int connect_stage_verifying=0x7f0f013e;

        public static int connect_subtitle=0x7f0f013f;

        public static int connect_title=0x7f0f0140;

        public static int connect_try_again=0x7f0f0141;

        public static int connect_unreachable=0x7f0f0142;

        public static int connect_version_mismatch=0x7f0f0143;

        public static int details_copy_link=0x7f0f0147;

        public static int details_preset_label=0x7f0f0148;

        public static int details_section_activity=0x7f0f0149;

        public static int details_section_host=0x7f0f014a;

        public static int err_agent_busy=0x7f0f014c;

        public static int err_attachment_failed=0x7f0f014d;

        public static int err_capability_unavailable=0x7f0f014e;

        public static int err_command_failed=0x7f0f014f;

        public static int err_command_images_host=0x7f0f0150;

        public static int err_command_no_images=0x7f0f0151;

        public static int err_command_unknown=0x7f0f0152;

        public static int err_file_not_staged=0x7f0f0153;

        public static int err_file_read_failed=0x7f0f0154;

        public static int err_file_send_failed=0x7f0f0155;

        public static int err_file_subagent_unsupported=0x7f0f0156;

        public static int err_generic=0x7f0f0157;

        public static int err_image_batch_too_large=0x7f0f0158;

        public static int err_image_dimension=0x7f0f0159;

        public static int err_image_model_unsupported=0x7f0f015a;

        public static int err_image_pixels=0x7f0f015b;

        public static int err_image_send_failed=0x7f0f015c;

        public static int err_image_subagent_unsupported=0x7f0f015d;

        public static int err_image_too_large=0x7f0f015e;

        public static int err_image_too_many=0x7f0f015f;

        public static int err_image_unsupported_type=0x7f0f0160;

        public static int err_model_unavailable=0x7f0f0161;

        public static int err_not_connected=0x7f0f0162;

        public static int err_permission_denied=0x7f0f0163;

        public static int err_session_not_found=0x7f0f0164;

        public static int err_timeout=0x7f0f0165;

        public static int feedback_note=0x7f0f0166;

        public static int feedback_send=0x7f0f0167;

        public static int goal_blocked_reason=0x7f0f0168;

        public static int goal_clear=0x7f0f0169;

        public static int goal_create_command=0x7f0f016a;

        public static int goal_edit=0x7f0f016b;

        public static int goal_max_rounds=0x7f0f016c;

        public static int goal_none=0x7f0f016d;

        public static int goal_pause=0x7f0f016e;

        public static int goal_phase_active=0x7f0f016f;

        public static int goal_phase_blocked=0x7f0f0170;

        public static int goal_phase_complete=0x7f0f0171;

        public static int goal_phase_paused=0x7f0f0172;

        public static int goal_resume=0x7f0f0173;

        public static int goal_rounds=0x7f0f0174;

        public static int goal_title=0x7f0f0175;

        public static int harness_active=0x7f0f0176;

        public static int harness_add_reference=0x7f0f0177;

        public static int harness_answered=0x7f0f0178;

        public static int harness_applied=0x7f0f0179;

        public static int harness_at=0x7f0f017a;

        public static int harness_automation_all=0x7f0f017b;

        public static int harness_automation_draft=0x7f0f017c;

        public static int harness_automation_empty=0x7f0f017d;

        public static int harness_automation_empty_inactive=0x7f0f017e;

        public static int harness_automation_history_cursor_error=0x7f0f017f;

        public static int harness_automation_history_empty=0x7f0f0180;

        public static int harness_automation_history_error=0x7f0f0181;

        public static int harness_automation_history_not_found=0x7f0f0182;

        public static int harness_automation_history_pruned=0x7f0f0183;

        public static int harness_automation_history_unavailable=0x7f0f0184;

        public static int harness_automation_no_matches=0x7f0f0185;

        public static int harness_automation_records=0x7f0f0186;

        public static int harness_automation_rules=0x7f0f0187;

        public static int harness_automation_search=0x7f0f0188;

        public static int harness_automations=0x7f0f0189;

        public static int harness_cancelled=0x7f0f018a;

        public static int harness_change_timing=0x7f0f018b;

        public static int harness_conflict=0x7f0f018c;

        public static int harness_create_plugin=0x7f0f018d;

        public static int harness_creator_draft=0x7f0f018e;

        public static int harness_daily=0x7f0f018f;

        public static int harness_dismiss_unknown=0x7f0f0190;

        public static int harness_every=0x7f0f0191;

        public static int harness_expression=0x7f0f0192;

        public static int harness_failed=0x7f0f0193;

        public static int harness_frontmatter=0x7f0f0194;

        public static int harness_history=0x7f0f0195;

        public static int harness_history_limited=0x7f0f0196;

        public static int harness_inactive=0x7f0f0197;

        public static int harness_inspect=0x7f0f0198;

        public static int harness_install_update=0x7f0f0199;

        public static int harness_more=0x7f0f019a;

        public static int harness_new=0x7f0f019b;

        public static int harness_open_session=0x7f0f019c;

        public static int harness_overridden=0x7f0f019d;

        public static int harness_package=0x7f0f019e;

        public static int harness_prompt=0x7f0f019f;

        public static int harness_questions=0x7f0f01a0;

        public static int harness_references=0x7f0f01a1;

        public static int harness_registry=0x7f0f01a2;

        public static int harness_reply_queued=0x7f0f01a3;

        public static int harness_restart=0x7f0f01a4;

        public static int harness_take_time=0x7f0f01a5;

        public static int harness_title=0x7f0f01a6;

        public static int harness_weekly=0x7f0f01a7;

        public static int hold_copy_all=0x7f0f01a8;

        public static int hold_copy_arguments=0x7f0f01a9;

        public static int hold_copy_command=0x7f0f01aa;

        public static int hold_copy_output=0x7f0f01ab;

        public static int hold_copy_path=0x7f0f01ac;

        public static int hold_copy_query=0x7f0f01ad;

        public static int hold_edit_as_new=0x7f0f01ae;

        public static int hold_edit_as_new_detail=0x7f0f01af;

        public static int hold_file_actions=0x7f0f01b0;

        public static int hold_mention=0x7f0f01b1;

        public static int hold_message_actions=0x7f0f01b2;

        public static int hold_open_file=0x7f0f01b3;

        public static int hold_replace_draft_body=0x7f0f01b4;

        public static int hold_replace_draft_confirm=0x7f0f01b5;

        public static int hold_replace_draft_title=0x7f0f01b6;

        public static int hold_rewind_here=0x7f0f01b7;

        public static int hold_rewind_here_detail=0x7f0f01b8;

        public static int hold_select_text=0x7f0f01b9;

        public static int hold_send_label=0x7f0f01ba;

        public static int hold_send_queue=0x7f0f01bb;

        public static int hold_send_steer=0x7f0f01bc;

        public static int hold_send_tip=0x7f0f01bd;

        public static int hold_session_actions=0x7f0f01be;

        public static int hold_tool_actions=0x7f0f01bf;

        public static int hold_workspace_actions=0x7f0f01c0;

        public static int image_offload=0x7f0f01c1;

        public static int jobs_completed=0x7f0f01c4;

        public static int jobs_empty=0x7f0f01c5;

        public static int jobs_failed=0x7f0f01c6;

        public static int jobs_killed=0x7f0f01c7;

        public static int jobs_output_dropped=0x7f0f01c8;

        public static int jobs_output_empty=0x7f0f01c9;

        public static int jobs_running=0x7f0f01ca;

        public static int jobs_stop=0x7f0f01cb;

        public static int jobs_stopping=0x7f0f01cc;

        public static int jobs_title=0x7f0f01cd;

        public static int models_current=0x7f0f0210;

        public static int models_reasoning_effort=0x7f0f0211;

        public static int models_title=0x7f0f0212;

        public static int models_unroutable=0x7f0f0213;

        public static int notif_channel_action=0x7f0f0216;

        public static int notif_channel_completions=0x7f0f0217;

        public static int notif_channel_connection=0x7f0f0218;

        public static int notif_connected_text=0x7f0f0219;

        public static int notif_connected_title=0x7f0f021a;

        public static int notif_goal_blocked=0x7f0f021b;

        public static int notif_goal_complete=0x7f0f021c;

        public static int notif_open=0x7f0f021d;

        public static int notif_question=0x7f0f021e;

        public static int notif_review_requested=0x7f0f021f;

        public static int notif_session_idle=0x7f0f0220;

        public static int notif_turn_complete=0x7f0f0221;

        public static int pair_code_label=0x7f0f0222;

        public static int pair_fail_certificate=0x7f0f0223;

        public static int pair_fail_code=0x7f0f0224;

        public static int pair_fail_expired=0x7f0f0225;

        public static int pair_fail_host_refused=0x7f0f0226;

        public static int pair_fail_not_a_code=0x7f0f0227;

        public static int pair_fail_not_a_relay=0x7f0f0228;

        public static int pair_fail_rate_limited=0x7f0f0229;

        public static int pair_fail_rejected=0x7f0f022a;

        public static int pair_fail_too_new=0x7f0f022b;

        public static int pair_fail_unreachable=0x7f0f022c;

        public static int pair_fail_url=0x7f0f022d;

        public static int pair_key_first_use=0x7f0f022e;

        public static int pair_key_plaintext=0x7f0f022f;

        public static int pair_key_verified=0x7f0f0230;

        public static int pair_manual_title=0x7f0f0231;

        public static int pair_name_label=0x7f0f0232;

        public static int pair_scan=0x7f0f0233;

        public static int pair_scan_prompt=0x7f0f0234;

        public static int pair_submit=0x7f0f0235;

        public static int pair_subtitle=0x7f0f0236;

        public static int pair_title=0x7f0f0237;

        public static int pair_url_hint=0x7f0f0238;

        public static int pair_url_label=0x7f0f0239;

        public static int pair_working=0x7f0f023a;

        public static int panel_changed=0x7f0f023b;

        public static int panel_empty_folder=0x7f0f023c;

        public static int panel_failed=0x7f0f023d;

        public static int panel_files=0x7f0f023e;

        public static int panel_folder=0x7f0f023f;

        public static int panel_more=0x7f0f0240;

        public static int panel_next=0x7f0f0241;

        public static int panel_open_host=0x7f0f0242;

        public static int panel_open_host_failed=0x7f0f0243;

        public static int panel_parent=0x7f0f0244;

        public static int panel_preview=0x7f0f0245;

        public static int panel_preview_empty=0x7f0f0246;

        public static int panel_preview_hint=0x7f0f0247;

        public static int panel_root=0x7f0f0248;

        public static int panel_terminal=0x7f0f0249;

        public static int panel_too_large=0x7f0f024a;

        public static int panel_truncated=0x7f0f024b;

        public static int panel_workspace=0x7f0f024c;

        public static int permission_confirm_ack=0x7f0f024d;

        public static int permission_confirm_body=0x7f0f024e;

        public static int permission_confirm_title=0x7f0f024f;

        public static int permission_custom=0x7f0f0250;

        public static int permission_custom_hint=0x7f0f0251;

        public static int permission_full_access=0x7f0f0252;

        public static int permission_preset=0x7f0f0253;

        public static int permission_read_only=0x7f0f0254;

        public static int permission_unavailable=0x7f0f0255;

        public static int permission_workspace_write=0x7f0f0256;

        public static int photos_preparing=0x7f0f0257;

        public static int photos_skipped=0x7f0f0258;

        public static int plan_mode_hint=0x7f0f0259;

        public static int plan_mode_off=0x7f0f025a;

        public static int plan_mode_on=0x7f0f025b;

        public static int plan_mode_state_off=0x7f0f025c;

        public static int plan_mode_state_on=0x7f0f025d;

        public static int plan_mode_title=0x7f0f025e;

        public static int plan_review_approve=0x7f0f025f;

        public static int plan_review_decline=0x7f0f0260;

        public static int plan_review_discuss=0x7f0f0261;

        public static int plan_review_title=0x7f0f0262;

        public static int plugins_disabled=0x7f0f0263;

        public static int plugins_empty=0x7f0f0264;

        public static int plugins_enabled=0x7f0f0265;

        public static int plugins_phase_active=0x7f0f0266;

        public static int plugins_phase_failed=0x7f0f0267;

        public static int plugins_phase_loading=0x7f0f0268;

        public static int plugins_phase_pending=0x7f0f0269;

        public static int plugins_phase_unloading=0x7f0f026a;

        public static int plugins_phase_unmounted=0x7f0f026b;

        public static int plugins_search_hint=0x7f0f026c;

        public static int preset_code_desc=0x7f0f026d;

        public static int preset_code_name=0x7f0f026e;

        public static int preset_cordis_desc=0x7f0f026f;

        public static int preset_cordis_name=0x7f0f0270;

        public static int preset_minimal_desc=0x7f0f0271;

        public static int preset_minimal_name=0x7f0f0272;

        public static int preset_standard_desc=0x7f0f0273;

        public static int preset_standard_name=0x7f0f0274;

        public static int presets_broken=0x7f0f0275;

        public static int presets_current=0x7f0f0276;

        public static int presets_default=0x7f0f0277;

        public static int presets_empty=0x7f0f0278;

        public static int presets_locked=0x7f0f0279;

        public static int presets_system=0x7f0f027a;

        public static int presets_title=0x7f0f027b;

        public static int presets_user=0x7f0f027c;

        public static int questions_answer_refused=0x7f0f027d;

        public static int questions_answer_unsent=0x7f0f027e;

        public static int questions_collapse=0x7f0f027f;

        public static int questions_custom_placeholder=0x7f0f0280;

        public static int questions_dismiss=0x7f0f0281;

        public static int questions_error_incomplete=0x7f0f0282;

        public static int questions_error_unanswered=0x7f0f0283;

        public static int questions_expand=0x7f0f0284;

        public static int questions_nav_next=0x7f0f0285;

        public static int questions_nav_previous=0x7f0f0286;

        public static int questions_next=0x7f0f0287;

        public static int questions_previous=0x7f0f0288;

        public static int questions_progress=0x7f0f0289;

        public static int questions_recommended=0x7f0f028a;

        public static int questions_skip=0x7f0f028b;

        public static int questions_submit=0x7f0f028c;

        public static int questions_submitting=0x7f0f028d;

        public static int rewind_checking=0x7f0f0290;

        public static int rewind_confirm=0x7f0f0291;

        public static int rewind_impact_delete=0x7f0f0292;

        public static int rewind_impact_failed=0x7f0f0293;

        public static int rewind_impact_restore=0x7f0f0294;

        public static int rewind_marker=0x7f0f0295;

        public static int rewind_mode_both=0x7f0f0296;

        public static int rewind_mode_both_hint=0x7f0f0297;

        public static int rewind_mode_chat=0x7f0f0298;

        public static int rewind_mode_chat_hint=0x7f0f0299;

        public static int rewind_no_candidates=0x7f0f029a;

        public static int rewind_no_changes=0x7f0f029b;

        public static int rewind_no_text=0x7f0f029c;

        public static int rewind_to=0x7f0f029d;

        public static int settings_about=0x7f0f02a0;

        public static int settings_about_version=0x7f0f02a1;

        public static int settings_appearance=0x7f0f02a2;

        public static int settings_appearance_dark=0x7f0f02a3;

        public static int settings_appearance_light=0x7f0f02a4;

        public static int settings_appearance_system=0x7f0f02a5;

        public static int settings_background=0x7f0f02a6;

        public static int settings_background_hint=0x7f0f02a7;

        public static int settings_clear_last_sessions=0x7f0f02a8;

        public static int settings_clear_last_sessions_done=0x7f0f02a9;

        public static int settings_connection=0x7f0f02aa;

        public static int settings_connection_disconnect=0x7f0f02ab;

        public static int settings_connection_disconnect_confirm=0x7f0f02ac;

        public static int settings_connection_disconnect_message=0x7f0f02ad;

        public static int settings_connection_host=0x7f0f02ae;

        public static int settings_connection_status=0x7f0f02af;

        public static int settings_data=0x7f0f02b0;

        public static int settings_forget_hosts=0x7f0f02b1;

        public static int settings_forget_hosts_done=0x7f0f02b2;

        public static int settings_general=0x7f0f02b3;

        public static int settings_harness=0x7f0f02b4;

        public static int settings_host_info=0x7f0f02b5;

        public static int settings_language=0x7f0f02b6;

        public static int settings_language_system=0x7f0f02b7;

        public static int settings_models=0x7f0f02b8;

        public static int settings_notifications=0x7f0f02b9;

        public static int settings_notifications_action=0x7f0f02ba;

        public static int settings_notifications_action_hint=0x7f0f02bb;

        public static int settings_notifications_goal=0x7f0f02bc;

        public static int settings_notifications_goal_hint=0x7f0f02bd;

        public static int settings_notifications_turn=0x7f0f02be;

        public static int settings_notifications_turn_hint=0x7f0f02bf;

        public static int settings_plugins=0x7f0f02c0;

        public static int settings_plugins_inventory=0x7f0f02c1;

        public static int settings_readonly_banner=0x7f0f02c2;

        public static int settings_termux=0x7f0f02c3;

        public static int settings_termux_hint=0x7f0f02c4;

        public static int settings_termux_status=0x7f0f02c5;

        public static int settings_title=0x7f0f02c6;

        public static int settings_update_check=0x7f0f02c7;

        public static int settings_update_check_hint=0x7f0f02c8;

        public static int settings_update_check_now=0x7f0f02c9;

        public static int settings_update_unreachable=0x7f0f02ca;

        public static int settings_update_up_to_date=0x7f0f02cb;

        public static int skills_title=0x7f0f02cc;

        public static int skills_user_only=0x7f0f02cd;

        public static int subagents_continuable=0x7f0f02d2;

        public static int subagents_empty=0x7f0f02d3;

        public static int subagents_inactive=0x7f0f02d4;

        public static int subagents_interrupt=0x7f0f02d5;

        public static int subagents_message=0x7f0f02d6;

        public static int subagents_oneshot=0x7f0f02d7;

        public static int subagents_readonly=0x7f0f02d8;

        public static int subagents_running=0x7f0f02d9;

        public static int subagents_title=0x7f0f02da;

        public static int system_prompt=0x7f0f02dc;

        public static int terminal_control=0x7f0f02df;

        public static int terminal_empty=0x7f0f02e0;

        public static int terminal_new=0x7f0f02e1;

        public static int terminal_readonly=0x7f0f02e2;

        public static int terminal_shell=0x7f0f02e3;

        public static int time_days=0x7f0f02e4;

        public static int time_hours=0x7f0f02e5;

        public static int time_minutes=0x7f0f02e6;

        public static int time_months=0x7f0f02e7;

        public static int time_now=0x7f0f02e8;

        public static int time_years=0x7f0f02e9;

        public static int tool_copy_code=0x7f0f02ea;

        public static int trajectory_empty=0x7f0f02ed;

        public static int trajectory_ledger=0x7f0f02ee;

        public static int trajectory_record=0x7f0f02ef;

        public static int trajectory_steps=0x7f0f02f0;

        public static int trajectory_tab_raw=0x7f0f02f1;

        public static int trajectory_tab_summary=0x7f0f02f2;

        public static int trajectory_tab_timing=0x7f0f02f3;

        public static int trajectory_tab_usage=0x7f0f02f4;

        public static int trajectory_timeline=0x7f0f02f5;

        public static int trajectory_title=0x7f0f02f6;

        public static int trajectory_turn=0x7f0f02f7;

        public static int trajectory_usage=0x7f0f02f8;

        public static int update_available_body=0x7f0f02f9;

        public static int update_available_title=0x7f0f02fa;

        public static int update_copy_command=0x7f0f02fb;

        public static int update_install_failed=0x7f0f02fc;

        public static int update_install_started=0x7f0f02fd;

        public static int update_install_termux=0x7f0f02fe;

        public static int update_later=0x7f0f02ff;

        public static int update_open=0x7f0f0300;

        public static int ux_a_action_error=0x7f0f0301;

        public static int ux_a_approve_retry=0x7f0f0302;

        public static int ux_a_available=0x7f0f0303;

        public static int ux_a_check_status=0x7f0f0304;

        public static int ux_a_cron=0x7f0f0305;

        public static int ux_a_cron_advanced=0x7f0f0306;

        public static int ux_a_cron_error=0x7f0f0307;

        public static int ux_a_cron_expression=0x7f0f0308;

        public static int ux_a_daily=0x7f0f0309;

        public static int ux_a_daily_clock=0x7f0f030a;

        public static int ux_a_date=0x7f0f030b;

        public static int ux_a_delete_error=0x7f0f030c;

        public static int ux_a_details=0x7f0f030d;

        public static int ux_a_due_now=0x7f0f030e;

        public static int ux_a_every=0x7f0f030f;

        public static int ux_a_in=0x7f0f0310;

        public static int ux_a_inspect_notice=0x7f0f0311;

        public static int ux_a_inspected=0x7f0f0312;

        public static int ux_a_installed=0x7f0f0313;

        public static int ux_a_installed_version=0x7f0f0314;

        public static int ux_a_interval_amount=0x7f0f0315;

        public static int ux_a_interval_error=0x7f0f0316;

        public static int ux_a_last_run=0x7f0f0317;

        public static int ux_a_load_error=0x7f0f0318;

        public static int ux_a_manage_plugins=0x7f0f0319;

        public static int ux_a_next_run=0x7f0f031a;

        public static int ux_a_overdue=0x7f0f031b;

        public static int ux_a_phase_applying=0x7f0f031c;

        public static int ux_a_phase_cancelling=0x7f0f031d;

        public static int ux_a_phase_installing=0x7f0f031e;

        public static int ux_a_phase_starting=0x7f0f031f;

        public static int ux_a_precise_time=0x7f0f0320;

        public static int ux_a_previous_install=0x7f0f0321;

        public static int ux_a_reason_ambiguous=0x7f0f0322;

        public static int ux_a_reason_approval=0x7f0f0323;

        public static int ux_a_reason_bundle=0x7f0f0324;

        public static int ux_a_reason_in_use=0x7f0f0325;

        public static int ux_a_reason_installed=0x7f0f0326;

        public static int ux_a_reason_missing=0x7f0f0327;

        public static int ux_a_reason_network=0x7f0f0328;

        public static int ux_a_reason_package=0x7f0f0329;

        public static int ux_a_reason_removable=0x7f0f032a;

        public static int ux_a_reason_required=0x7f0f032b;

        public static int ux_a_reason_spec=0x7f0f032c;

        public static int ux_a_reason_stop=0x7f0f032d;

        public static int ux_a_reason_unaddressable=0x7f0f032e;

        public static int ux_a_reason_version=0x7f0f032f;

        public static int ux_a_refresh=0x7f0f0330;

        public static int ux_a_retention=0x7f0f0331;

        public static int ux_a_save_error=0x7f0f0332;

        public static int ux_a_session_archived=0x7f0f0333;

        public static int ux_a_session_unavailable=0x7f0f0334;

        public static int ux_a_time=0x7f0f0335;

        public static int ux_a_time_error=0x7f0f0336;

        public static int ux_a_unknown=0x7f0f0337;

        public static int ux_a_update=0x7f0f0338;

        public static int ux_a_weekdays_error=0x7f0f0339;

        public static int ux_a_weekly=0x7f0f033a;

        public static int ux_a_zone=0x7f0f033b;

        public static int ux_a_zone_search=0x7f0f033c;

        public static int ux_b_answer=0x7f0f033d;

        public static int ux_b_automation_unavailable=0x7f0f033e;

        public static int ux_b_browse_folder=0x7f0f033f;

        public static int ux_b_clear_search=0x7f0f0340;

        public static int ux_b_collapsed=0x7f0f0341;

        public static int ux_b_continued=0x7f0f0342;

        public static int ux_b_countdown_description=0x7f0f0343;

        public static int ux_b_expanded=0x7f0f0344;

        public static int ux_b_file=0x7f0f0345;

        public static int ux_b_folder=0x7f0f0346;

        public static int ux_b_held=0x7f0f0347;

        public static int ux_b_no_matches=0x7f0f0348;

        public static int ux_b_no_models=0x7f0f0349;

        public static int ux_b_no_references=0x7f0f034a;

        public static int ux_b_open_reference=0x7f0f034b;

        public static int ux_b_paused=0x7f0f034c;

        public static int ux_b_reference_error=0x7f0f034d;

        public static int ux_b_remove_reference=0x7f0f034e;

        public static int ux_b_select_reference=0x7f0f034f;

        public static int ux_b_session=0x7f0f0350;

        public static int ux_b_skipped=0x7f0f0351;

        public static int ux_b_view_answers=0x7f0f0352;

        public static int ux_b_view_questions=0x7f0f0353;

        public static int workflow_completed=0x7f0f0354;

        public static int workflow_failed=0x7f0f0355;

        public static int workflow_members=0x7f0f0356;

        public static int workflow_open_member=0x7f0f0357;

        public static int workflow_running=0x7f0f0358;

        public static int workflow_title=0x7f0f0359;

        public static int harness_delete_confirmation=0x7f0f035a;

        public static int harness_delete_title=0x7f0f035b;

        public static int ux_a_automation_auto=0x7f0f035c;

        public static int ux_a_automation_fixed=0x7f0f035d;

        public static int ux_a_automation_zero_action=0x7f0f035e;

        public static int ux_a_automation_zero_description=0x7f0f035f;

        public static int ux_a_run_now=0x7f0f0360;

        public static int ux_a_scoped_automation_description=0x7f0f0361;

        public static int settings_update_feed=0x7f0f0362;
    }

    public static final class style {
        private style() {}

        public static int Theme_DshMobile=0x7f100116;

        public static int Theme_DshMobile_Starting=0x7f100117;
    }

    public static final class xml {
        private xml() {}

        public static int locales_config=0x7f120000;

        public static int network_security_config=0x7f120001;
    }
}
