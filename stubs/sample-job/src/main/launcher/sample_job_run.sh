#!/bin/sh
cd `dirname $0`
ROOT_PATH=`pwd`
java -Xms32M -Xmx128M -cp "$ROOT_PATH/sample_job.jar:$ROOT_PATH/../lib/*" org.talend.ipaas.stub.job.SampleJob "$@"
