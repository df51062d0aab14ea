INSERT INTO Role (id, name, description, hidden) VALUES (1, 'Administrator', 'Holds every permission', 0)
INSERT INTO User (id, userName, firstName, lastName, password, active, hidden) VALUES (1, 'admin', 'System', 'Administrator', 'd033e22ae348aeb5660fc2140aec35850c4da997', 1, 0)
INSERT INTO User_Role (User_id, roles_id) VALUES (1, 1)
