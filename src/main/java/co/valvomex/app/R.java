package co.valvomex.app;

public final class R {
    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034886;
        public static int zenit_orange = 2131034887;
        public static int zenit_orange_dark = 2131034888;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int sig_border = 2131165410;

        private drawable() {}
    }

    public static final class id {
        public static int connBanner = 2131230854;
        public static int bannerStatus = 2131230804;
        public static int activeGroup = 2131230786;
        public static int selectGroup = 2131231122;
        public static int spSite = 2131231148;
        public static int btnStart = 2131230825;
        public static int tvArmaFotos = 2131231226;
        public static int btnArmaFoto = 2131230813;
        public static int tvTimer = 2131231237;
        public static int tvNoSession = 2131231230;
        public static int tvPhotoCount = 2131231232;
        public static int tvSite = 2131231234;
        public static int tvCount = 2131231227;
        public static int spArmaTipo = 2131231140;
        public static int btnSave = 2131230823;
        public static int btnCancel = 2131230814;
        public static int btnMarcacion = 2131230819;
        public static int btnNovedad = 2131230821;
        public static int btnRevista = 2131230822;
        public static int btnSync = 2131230826;
        public static int btnVisitaCliente = 2131230828;
        public static int llManager = 2131230978;
        public static int etAttendedName = 2131230908;
        public static int etAttendedRole = 2131230909;
        public static int spClient = 2131231142;
        public static int spVisitType = 2131231149;
        public static int rbRating = 2131231092;
        public static int spPresentacion = 2131231146;
        public static int etActa = 2131230904;
        public static int etTopics = 2131230919;
        public static int etCompromisos = 2131230910;
        public static int btnAddPhoto = 2131230812;
        public static int btnDone = 2131230817;
        public static int llSupervisor = 2131230980;
        public static int tvSiteName = 2131231235;
        public static int tvHeader = 2131231228;
        public static int tvSubheader = 2131231236;
        public static int btnInventario = 2131230818;
        public static int llModules = 2131230979;
        public static int cbNoAutorizados = 2131230835;
        public static int cbCerraduras = 2131230831;
        public static int cbIluminacion = 2131230834;
        public static int cbDesaseo = 2131230832;
        public static int cbElectricos = 2131230833;
        public static int swArma = 2131231171;
        public static int spArmaEstado = 2131231139;
        public static int spBateria = 2131231141;
        public static int spLinterna = 2131231145;
        public static int swRadio = 2131231175;
        public static int swPrincipios = 2131231174;
        public static int swPanico = 2131231173;
        public static int spSalud = 2131231147;
        public static int spEmocional = 2131231143;
        public static int swNovedad = 2131231172;
        public static int spEstadoGeneral = 2131231144;
        public static int etObservaciones = 2131230916;
        public static int etGuard = 2131230914;
        public static int sigGuarda = 2131231130;
        public static int etDescription = 2131230911;
        public static int tvResult = 2131231233;
        public static int tvLast = 2131231229;
        public static int tvPending = 2131231231;
        public static int progressBar = 2131231087;
        public static int armaGroup = 2131230796;
        public static int bannerAction = 2131230803;
        public static int btnClearGuarda = 2131230815;
        public static int btnClearSupervisor = 2131230816;
        public static int btnNextDate = 2131230820;
        public static int btnScan = 2131230824;
        public static int btnVisita = 2131230827;
        public static int etArmaCacerina = 2131230905;
        public static int etArmaReserva = 2131230906;
        public static int etArmaSerial = 2131230907;
        public static int etDotacion = 2131230912;
        public static int etEmocionalObs = 2131230913;
        public static int etNovedad = 2131230915;
        public static int etPlate = 2131230917;
        public static int etSaludObs = 2131230918;
        public static int etUbicacion = 2131230920;
        public static int etVehiculo = 2131230921;
        public static int sigSupervisor = 2131231131;
        public static int syncProgress = 2131231176;
        public static int webView = 2131231250;
        public static int llRecords = 2131231251;
        public static int tvEmpty = 2131231252;
        public static int tvRowType = 2131231253;
        public static int tvRowDate = 2131231254;
        public static int tvRowStatus = 2131231255;
        public static int tvRowError = 2131231256;
        public static int tvRowHint = 2131231257;
        public static int btnRowDiscard = 2131231258;
        public static int qrRoot = 2131231259;
        public static int zxing_barcode_scanner = 2131231260;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427357;
        public static int activity_manager_visit = 2131427358;
        public static int activity_marcacion = 2131427359;
        public static int activity_novedad_form = 2131427360;
        public static int activity_offline = 2131427361;
        public static int activity_supervisor_visit = 2131427363;
        public static int activity_inventario_form = 2131427356;
        public static int activity_supervisor_revista = 2131427362;
        public static int activity_pending_records = 2131427364;
        public static int row_pending_record = 2131427365;
        public static int activity_qr_capture = 2131427366;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int form_damage_label = 2131755068;
        public static int form_damage_hint = 2131755067;
        public static int form_location_label = 2131755074;
        public static int form_location_hint = 2131755073;
        public static int form_vehicle_label = 2131755086;
        public static int form_vehicle_hint = 2131755085;
        public static int form_plate_label = 2131755080;
        public static int form_plate_hint = 2131755079;
        public static int form_description_label = 2131755071;
        public static int form_description_hint = 2131755070;
        public static int form_notes_label = 2131755077;
        public static int form_notes_hint = 2131755076;
        public static int form_add_photo = 2131755066;
        public static int form_save = 2131755082;
        public static int form_saved = 2131755084;
        public static int form_photo_count = 2131755078;
        public static int form_description_required = 2131755072;
        public static int marcacion_done = 2131755116;
        public static int marcacion_ok_unknown = 2131755119;
        public static int marcacion_scan = 2131755121;
        public static int marcacion_count = 2131755115;
        public static int offline_no_session = 2131755229;
        public static int offline_inventario = 2131755225;
        public static int offline_novedad = 2131755230;
        public static int offline_marcacion = 2131755226;
        public static int offline_sync = 2131755232;
        public static int offline_pending_count = 2131755231;
        public static int offline_no_pending = 2131755228;
        public static int offline_sync_result = 2131755234;
        public static int offline_sync_error = 2131755233;
        public static int mgr_pick_date = 2131755154;
        public static int mgr_save = 2131755156;
        public static int mgr_topics = 2131755160;
        public static int mgr_topics_hint = 2131755161;
        public static int mgr_attended_name = 2131755146;
        public static int mgr_attended_name_hint = 2131755147;
        public static int mgr_attended_role = 2131755148;
        public static int mgr_attended_role_hint = 2131755149;
        public static int mgr_compromisos = 2131755151;
        public static int mgr_compromisos_hint = 2131755152;
        public static int mgr_visit_type = 2131755162;
        public static int mgr_rating = 2131755155;
        public static int mgr_acta = 2131755144;
        public static int mgr_acta_hint = 2131755145;
        public static int sup_visit_title = 2131755300;
        public static int sup_visit_pick_site = 2131755297;
        public static int sup_visit_no_sites = 2131755296;
        public static int sup_visit_start = 2131755299;
        public static int sup_visit_fill_revista = 2131755295;
        public static int sup_visit_cancel = 2131755293;
        public static int banner_work_offline = 2131755042;
        public static int banner_online = 2131755040;
        public static int app_name = 2131755036;
        public static int banner_offline = 2131755039;
        public static int banner_pending = 2131755041;
        public static int form_damage_required = 2131755069;
        public static int form_location_required = 2131755075;
        public static int form_plate_required = 2131755081;
        public static int form_save_error = 2131755083;
        public static int marcacion_help = 2131755117;
        public static int marcacion_ok = 2131755118;
        public static int marcacion_prompt = 2131755120;
        public static int mgr_client = 2131755150;
        public static int mgr_next_visit = 2131755153;
        public static int mgr_site = 2131755157;
        public static int mgr_start = 2131755158;
        public static int mgr_title = 2131755159;
        public static int offline_modules = 2131755227;
        public static int offline_title = 2131755235;
        public static int rev_arma_cacerina = 2131755241;
        public static int rev_arma_estado = 2131755242;
        public static int rev_arma_foto = 2131755243;
        public static int rev_arma_reserva = 2131755244;
        public static int rev_arma_serial = 2131755245;
        public static int rev_arma_tipo = 2131755246;
        public static int rev_bateria = 2131755247;
        public static int rev_clear = 2131755248;
        public static int rev_dotacion_hint = 2131755249;
        public static int rev_emocional = 2131755250;
        public static int rev_estado_general = 2131755251;
        public static int rev_firma_guarda = 2131755252;
        public static int rev_firma_supervisor = 2131755253;
        public static int rev_guard_hint = 2131755254;
        public static int rev_guard_name = 2131755255;
        public static int rev_has_arma = 2131755256;
        public static int rev_inst_cerraduras = 2131755257;
        public static int rev_inst_desaseo = 2131755258;
        public static int rev_inst_electricos = 2131755259;
        public static int rev_inst_iluminacion = 2131755260;
        public static int rev_inst_no_autorizados = 2131755261;
        public static int rev_instalaciones = 2131755262;
        public static int rev_linterna = 2131755263;
        public static int rev_obs_hint = 2131755264;
        public static int rev_observaciones = 2131755265;
        public static int rev_panico = 2131755266;
        public static int rev_presentacion = 2131755267;
        public static int rev_principios = 2131755268;
        public static int rev_radio = 2131755269;
        public static int rev_req_arma = 2131755270;
        public static int rev_req_emocional = 2131755271;
        public static int rev_req_estado = 2131755272;
        public static int rev_req_firmas = 2131755273;
        public static int rev_req_presentacion = 2131755274;
        public static int rev_req_salud = 2131755275;
        public static int rev_salud = 2131755276;
        public static int rev_save = 2131755277;
        public static int rev_sec_arma = 2131755278;
        public static int rev_sec_capacitacion = 2131755279;
        public static int rev_sec_cierre = 2131755280;
        public static int rev_sec_dotacion = 2131755281;
        public static int rev_sec_equipos = 2131755282;
        public static int rev_sec_guard = 2131755283;
        public static int rev_title = 2131755284;
        public static int sup_visit_at = 2131755292;
        public static int sup_visit_duration = 2131755294;
        public static int sup_visit_saved = 2131755298;
        public static int update_downloading = 2131755301;
        public static int update_failed = 2131755302;
        public static int update_install = 2131755303;
        public static int update_later = 2131755304;
        public static int update_message = 2131755305;
        public static int update_perm_message = 2131755306;
        public static int update_perm_open = 2131755307;
        public static int update_perm_title = 2131755308;
        public static int update_progress = 2131755309;
        public static int update_title = 2131755310;
        public static int pending_status_pending = 2131755311;
        public static int pending_status_error = 2131755312;
        public static int pending_status_error_retry = 2131755313;
        public static int pending_retryable_hint = 2131755314;
        public static int pending_discard_title = 2131755315;
        public static int pending_discard_message = 2131755316;
        public static int pending_discard_confirm = 2131755317;
        public static int pending_cancel = 2131755318;

        private string() {}
    }

    public static final class style {
        public static int Theme_ZenitApp = 2131821172;
        public static int ZenitFieldLabel = 2131821671;
        public static int ZenitInput = 2131821672;
        public static int ZenitSection = 2131821673;
        public static int ZenitSpinner = 2131821674;
        public static int ZenitSwitch = 2131821675;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {}
    }

    private R() {}
}
