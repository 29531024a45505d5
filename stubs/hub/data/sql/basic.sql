-- The Hub stand-in: the rows of a small event database, shared by the events that name it.

INSERT INTO event_settings (oid, attribute_name, attribute_value, is_user_setting) VALUES ('es1', 'schemaVersion', '1', 0);

INSERT INTO launch_items (oid, name, display_name, url, sequence_number, icon_name, auth_required) VALUES
    ('li1', 'schedule', 'Schedule', 'nx://activities', 1, 'schedule', 0),
    ('li2', 'my_schedule', 'My Schedule', 'nx://mySchedule', 2, 'myschedule', 0);

INSERT INTO tracks (oid, name) VALUES ('tr1', 'General');

INSERT INTO locations (oid, name, latitude, longitude) VALUES ('lo1', 'Plenary Room', NULL, NULL);

INSERT INTO activities (oid, name, activity_description, activity_code, location_name, location_oid, start_datetime, end_datetime, track_oid, icon_name) VALUES
    ('ac1', 'Welcome', 'Opening of the event.', 'G1', 'Plenary Room', 'lo1', event_day(0) || ' 09:00:00.000', event_day(0) || ' 09:45:00.000', 'tr1', 'schedule'),
    ('ac2', 'Networking Lunch', 'Meet the other attendees.', 'G2', 'Plenary Room', 'lo1', event_day(0) || ' 12:00:00.000', event_day(0) || ' 13:30:00.000', 'tr1', 'schedule');
