#!/bin/sh
cd `dirname $0`
ROOT_PATH=`pwd`
java -Xms64M -Xmx256M -jar $ROOT_PATH/microservice-stub.jar --spring.config.location=$ROOT_PATH/config/application.properties,$ROOT_PATH/config/contexts/Default.properties "$@"
