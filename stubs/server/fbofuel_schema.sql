-- Schema of fbofuel.db, the FBO and fuel price database the app downloads (/ss/fbofuel.db.gz);
-- columns as FboFuelFragment and FboFuelLayer read them. Services are 't'/'f', times in seconds.
CREATE TABLE fboinfo (facility_id INTEGER, airport TEXT, name TEXT, address TEXT, phone_main TEXT,
  phone_tollfree TEXT, fax TEXT, www TEXT, email TEXT, frequency TEXT, manager_name TEXT,
  manager_email TEXT, hoursofoperation TEXT, summary TEXT, service_mx_general TEXT,
  service_mx_avionics TEXT, service_hangar TEXT, service_oxygen TEXT, service_gpu TEXT,
  service_conference TEXT, service_catering TEXT, service_vending TEXT, service_hotcookies TEXT,
  service_pilotsupplies TEXT, service_crewlounge TEXT, service_snoozeroom TEXT, service_showers TEXT,
  service_wsi TEXT, service_courtesycar TEXT, service_courtesyshuttle TEXT, service_rentalcar TEXT,
  service_television TEXT, service_internetbox TEXT, service_wifi TEXT, service_espresso TEXT,
  charge_rampfee TEXT);
CREATE TABLE fuelinfo (facility_id INTEGER, airport TEXT, time INTEGER, avail_100ll_fs TEXT,
  avail_100ll_ss TEXT, avail_jeta_fs TEXT, avail_jeta_prist TEXT, avail_mogas_fs TEXT,
  avail_mogas_ss TEXT, units TEXT, currency TEXT, price_100ll_fs TEXT, price_100ll_ss TEXT,
  price_jeta_fs TEXT, price_jeta_prist TEXT);
